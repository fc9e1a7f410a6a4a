/*
 * Draws a vertical scroll bar: setRange and setVisibleRange store the full and shown index ranges,
 * and draw scales them to pixels, filling the track and then the thumb.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical bar showing which part of a range is visible.
 */
public final class ScrollBar
{
	private int width;
	public int height;
	private int backgroundColour;
	private int barColour;
	private int min = 0;
	private int max = 0;
	private int first = 0;
	private int last = 0;

	public ScrollBar(int width, int height, int backgroundColour, int barColour)
	{
		this.width = width;
		this.height = height;
		this.backgroundColour = backgroundColour;
		this.barColour = barColour;
	}

	public final void setRange(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public final void setVisibleRange(int first, int last)
	{
		this.first = first;
		this.last = last;
	}

	public final void draw(Graphics g, int x, int y)
	{
		g.setColor(this.backgroundColour);
		g.fillRect(x, y, this.width, this.height);
		// Both ends are inclusive: min 0 and max 199 give a span of 200.
		int span = this.max - this.min + 1;
		int top = this.height * (this.first - this.min) / span;
		// Example: height 100, span 200, first 50, last 59 give top 25 and size 100*10/200 = 5;
		// the thumb is at least 2 pixels, and the min below keeps it inside the track.
		int size = Math.max(2, this.height * (this.last - this.first + 1) / span);
		g.setColor(this.barColour);
		g.fillRect(x, y + top, this.width, Math.min(size, this.height - top));
	}
}
