/*
 * Shows an ImageLabel's image with a raised border and its label centred on top, and turns each
 * mouse click into an action(Event, Object) call that carries the label.
 */
import java.awt.AWTEvent;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

/**
 * Image with a label drawn over it. A click ends in the old AWT action(Event, Object) call,
 * which callers override.
 */
public class ImageButton extends ImageLabel {

	private String label;
	private int border = 2;

	public ImageButton(Image image, String label) {
		super(image);
		this.label = label;
		// Without this mask, processMouseEvent would get no clicks unless a MouseListener were
		// added.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void setBorder(int border) {
		this.border = border;
		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		int width = getSize().width;
		int height = getSize().height;
		for(int i = 0; i < border; i++) {
			// Ring i is inset by i pixels, so border 2 on a 100x40 button draws (0,0,99,39) and
			// then (1,1,97,37).
			g.draw3DRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i, true);
		}
		FontMetrics fm = g.getFontMetrics();
		g.setColor(getForeground());
		g.drawString(label, (width - fm.stringWidth(label)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
	}

	protected void processMouseEvent(MouseEvent e) {
		if(e.getID() == MouseEvent.MOUSE_CLICKED) {
			action(new Event(this, Event.ACTION_EVENT, label), label);
		}
		super.processMouseEvent(e);
	}
}
