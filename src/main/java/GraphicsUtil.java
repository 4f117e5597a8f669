import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Static helpers that cast the given Graphics to Graphics2D, so every method throws
 * ClassCastException on a plain Graphics.
 */
public class GraphicsUtil {
	/**
	 * Alpha is passed straight to AlphaComposite.getInstance, which rejects values outside 0.0 to
	 * 1.0; SRC_OVER blends later drawing over what is already there.
	 */
	public static void setAlphaComposite(Graphics g, float alpha) {
		((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}

	public static void setAntialiasing(Graphics g, boolean on) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	
	/**
	 * True only when the hint is explicitly ON; an unset hint or VALUE_ANTIALIAS_DEFAULT both read
	 * as false.
	 */
	public static boolean isAntialiasing(Graphics g) {
		Graphics2D g2d = ((Graphics2D)g);		
		return RenderingHints.VALUE_ANTIALIAS_ON.equals(g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
	}
	
	public static void setTextAntialiasing(Graphics g, boolean on) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
				on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);		
	}
	
	public static void disableFocus(Component c) {
		c.setFocusable(false);
	}

	public static Point getTranslation(Graphics g) {
		AffineTransform matrix = ((Graphics2D)g).getTransform();			
		
		// Casting truncates toward zero, so a translation of -0.5 becomes 0 and 2.9 becomes 2;
		// scale and shear are ignored.
		return new Point((int)matrix.getTranslateX(), (int)matrix.getTranslateY());
	}
}
