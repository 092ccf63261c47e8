/*
 * A Canvas that paints its image stretched to whatever size it has; waitForImage loads the image
 * through a MediaTracker and then sizes the component to the image.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Heavyweight component that shows an image. It takes its size from the image.
 */
public class ImageLabel extends Canvas {

	private Image image;

	public ImageLabel(Image image) {
		this.image = image;
	}

	/**
	 * Blocks until the image has loaded, then sizes the component to it. With validate set, the
	 * parent is laid out again.
	 */
	public void waitForImage(boolean validate) {
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch(InterruptedException e) {
			CacheCleanerDlgJava.handleException(e);
		}
		setSize(image.getWidth(this), image.getHeight(this));
		if(validate && getParent() != null) {
			// Validating the parent makes its layout use the new size.
			getParent().validate();
		}
	}

	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, getSize().width, getSize().height, this);
	}
}
