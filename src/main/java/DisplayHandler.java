/**
 * Callbacks a display host supplies for commands, cleanup and its drawing surfaces.
 */
public interface DisplayHandler {
        boolean handleCommand(String text, boolean save, boolean silent);
        
        boolean processCommand(String text, boolean append, boolean silent);

        void dispose();
        
        BoardView getContext();
        
        void attach(InputField f);
        
        BoardPanel getSurface();
}
