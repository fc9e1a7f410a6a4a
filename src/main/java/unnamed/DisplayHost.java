/*
 * Callbacks a panel uses to reach its canvas, request repaints, read its content size and theme
 * color, and show a message.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract interface DisplayHost
{
  public abstract Canvas getCanvas();
  
  public abstract void repaint();
  
  public abstract int getContentWidth();
  
  public abstract int getContentHeight();
  
  public abstract int getThemeColor();
  
  public abstract void showMessage( String message );
}
