/*
 * Full-screen canvas that paints white and draws its text in the bold medium system font, centred
 * across with its baseline at mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Start screen showing one line of text.
 */
public final class SplashCanvas extends Canvas
{
	private String text;

	public SplashCanvas(String text)
	{
		this.text = text;
		// Set in the constructor so the first paint already has the whole screen.
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString(this.text, getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
	}
}
