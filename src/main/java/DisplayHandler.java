/**
 * Callbacks a display host supplies for option checks, cleanup and its drawing surfaces.
 */
public interface DisplayHandler {
        boolean supportsOption(String key, boolean enterprise, boolean hasOnlineCaps);
        
        boolean isOptionEnabled(String key, boolean defaultValue, boolean loggedIn);

        void dispose();
        
        BoardView getContext();
        
        void attach(InputField f);
        
        BoardPanel getSurface();
}
