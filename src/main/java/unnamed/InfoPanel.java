package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A view drawn inside a DisplayHost, with a caption that the host shows in its header.
 */
public abstract class InfoPanel
{
	/**
	 * repaint calls through host, so it needs a non-null host.
	 */
	public DisplayHost host = null;
	public String title = null;

	public InfoPanel(DisplayHost host, String caption)
	{
		this.host = host;
		this.title = caption;
	}

	public abstract void paint(Graphics g);

	/**
	 * Keys and resizes are ignored unless a subclass overrides these.
	 */
	public void keyPressed(int key) { }

	public void keyRepeated(int key) { }

	public void keyReleased(int key) { }

	public void setSize(int width, int height) { }

	/**
	 * Repaints through the host.
	 */
	public void repaint() { this.host.repaint(); }
}
