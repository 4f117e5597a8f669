import java.awt.AWTEvent;

// Implemented by components that process AWT events.

public interface AwtEventSink
  {
    /**
     * Receives each event that an implementing component is given to handle.
     */
    public void processEvent(AWTEvent e);
  }
