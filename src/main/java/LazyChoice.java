import java.awt.Choice;
import java.awt.Dimension;
import java.util.Vector;

/**
 * Choice whose items can be queued and added in timed batches so one call does not block long.
 */
public class LazyChoice extends Choice {
        private Vector pending = new Vector(1);
        
        public void queueItem(String label) {
                pending.addElement(label);
        }
        
        public Dimension preferredSize() {
                Dimension ret = super.preferredSize();
                
                // Forces a width of 20 whatever the items' label widths.
                ret.width = 20;
                
                return ret;
        }

        /**
         * Adds queued labels for up to 250 ms and returns true while some remain, so callers
         * repeat until false.
         */
        public boolean flushQueue() {
                long start = System.currentTimeMillis();
                
                int count = 0;
                while(!pending.isEmpty() && (System.currentTimeMillis() - start) < 250) {
                        super.addItem((String)pending.elementAt(0));
                        pending.removeElementAt(0);
                        count++;
                }
                
                if(pending.isEmpty()) {
                        // Replaces the emptied vector with a capacity-1 one to release storage
                        // grown by large queues.
                        pending = new Vector(1);
                }
                
                return !pending.isEmpty();
        }
        
        public static String getLabel() {
                return MenuItem.packToString(1, -1);
        }
}
