/*
 * A Canvas that draws a black frame with the done part in fg and the rest in bg, with the
 * percentage centred as text if asked. setPercentage stores the value and requests a repaint.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Bar that fills from the left with the percentage done. It may be set from any thread.
 */
public class ProgressBar extends Canvas {

	private int percentage = 0;
	private Color fg;
	private Color bg;
	private boolean showPercentage;

	public ProgressBar(int width, int height, Color fg, Color bg, boolean showPercentage) {
		this.fg = fg;
		this.bg = bg;
		this.showPercentage = showPercentage;
		setSize(width, height);
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
		repaint();
	}

	public void update(Graphics g) {
		// Skips the usual clear to the background: paint covers every pixel anyway, so the bar
		// does not flicker.
		paint(g);
	}

	public void paint(Graphics g) {
		int width = getSize().width;
		int height = getSize().height;
		// The done part is a truncated share of the inner width: width 102 at 33% gives 100*33/100
		// = 33 pixels.
		int done = (width - 2) * percentage / 100;
		g.setColor(bg);
		g.fillRect(1 + done, 1, width - 2 - done, height - 2);
		g.setColor(fg);
		g.fillRect(1, 1, done, height - 2);
		g.setColor(Color.black);
		g.drawRect(0, 0, width - 1, height - 1);
		if(showPercentage) {
			String text = percentage + "%";
			FontMetrics fm = g.getFontMetrics();
			g.drawString(text, (width - fm.stringWidth(text)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
		}
	}
}
