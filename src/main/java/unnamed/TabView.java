/*
 * An InfoPanel that holds two child InfoPanels as tabs and is itself their DisplayHost. It
 * forwards canvas, width and messages to its own host and reports a content height reduced by the
 * tab strip. paint draws a header per tab, gradient images with the title, then clips below the
 * strip and paints the selected tab. LEFT and RIGHT cycle the selection; other keys go to the
 * selected tab. Both tabs must be added before painting or key handling, which read tabs[selected]
 * and each title. The gradient images are static and shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TabView extends InfoPanel
  implements DisplayHost
{
  private InfoPanel[] tabs;
  public int selected;
  private Font font;
  private int tabHeight;
  private int width;
  private static Image activeImage;
  private static Image inactiveImage;
 
  public TabView( DisplayHost host )
  {
    super( host, null );
    this.tabs = new InfoPanel[ 2 ];
    this.selected = 0;
    this.tabHeight = 0;
    this.width = 0;
    for (int i = 0; i < this.tabs.length; i++)
        this.tabs[i] = null;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Each gradient is half the strip height and half the width minus 2 wide. With width 240 and
    // font height 15, the images are 119 by 8, and tabHeight then becomes 8 * 2 + 2 = 18.
    this.tabHeight = (this.font.getHeight() + 2);
    this.width = host.getContentWidth();
    // Only the first instance creates the images; later ones reuse them whatever their width.
    if (activeImage == null)
    {
      activeImage = MainCanvas.createGradientImage((this.width - 2) / this.tabs.length, this.tabHeight / 2, 8774072, 16777215, false);
    }
    if (inactiveImage == null)
    {
      inactiveImage = MainCanvas.createGradientImage((this.width - 2) / this.tabs.length, this.tabHeight / 2, 13158600, 16777215, false);
    }
    // Recomputed from the image height so the strip holds the two image halves plus 2 pixels of
    // border.
    this.tabHeight = (activeImage.getHeight() * 2 + 2);
  }

  public final void paint( Graphics g )
  {
    int x = g.getClipX();
    int y = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    // Each header gets an equal share of the clip width; headers after the first start one pixel
    // further right.
    int tabWidth  = cw / this.tabs.length;
    int tabX = x;
    g.setFont(this.font);
    for (int i = 0; i < this.tabs.length; i++)
    {
      int tx = tabX;
      if (i > 0) {
        tx++;
      }
      if (i != this.selected)
      {
        g.setColor(15461355);
        g.drawRect( tx, y, tabWidth - 2, this.tabHeight - 1 );
        g.setColor(9211020);
        g.drawRect( tx, y, tabWidth - 1, this.tabHeight - 2 );
        // Upper half is the gradient mirrored, lower half the gradient itself.
        g.drawRegion(inactiveImage, 0, 0, inactiveImage.getWidth(), inactiveImage
                .getHeight(), Sprite.TRANS_ROT180, tx, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(inactiveImage, tx, y + inactiveImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(15461355);
        g.drawRect( tx, y, tabWidth - 2, this.tabHeight - 1 );
        g.setColor(9211020);
        g.drawRect( tx, y, tabWidth - 1, this.tabHeight - 2 );
        g.drawRegion(activeImage, 0, 0, activeImage.getWidth(), activeImage
                .getHeight(), Sprite.TRANS_ROT180, tx, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(activeImage, tx, y + activeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(0);
      // The title uses the unshifted tabX, 3 pixels in from the header's share.
      g.drawString( this.tabs[ i].title, tabX + 3, y + 1, Graphics.TOP | Graphics.LEFT);

      tabX += tabWidth;
    }
    // Narrows the clip to the area under the strip, so the selected tab paints only below the
    // headers.
    g.clipRect( x, y + this.tabHeight, cw, ch - this.tabHeight );
    this.tabs[ this.selected ].paint( g );
  }
 
  public final void addTab( InfoPanel screen )
  {
    for (int i = 0; i < this.tabs.length; i++)
      if (this.tabs[i] == null)
      {
        // Fills the first empty slot; once both slots are taken, further panels are ignored.
        this.tabs[i] = screen;
        return;
      }
  }
 
  public final Canvas getCanvas()
  {
    return super.host.getCanvas();
  }

 public final void keyPressed( int key )
  {
    Canvas canvas = super.host.getCanvas();
    int action = canvas.getGameAction( key );
    if (action == Canvas.RIGHT)
    {
      // Selection wraps in both directions.
      this.selected = ((this.selected < this.tabs.length - 1) ? this.selected + 1 : 0);
      repaint();
    }
    else if (action == Canvas.LEFT)
    {
      this.selected = ((this.selected == 0) ? this.tabs.length - 1 : this.selected - 1);
      repaint();
    }
    else
    {
      this.tabs[this.selected].keyPressed(key);
    }
  }
 
  public final void keyRepeated( int key )
  {
   // Repeats go to the selected tab without switching tabs, unlike presses.
   this.tabs[this.selected].keyRepeated(key);
  }
 
  public final void keyReleased( int key )
  {
   this.tabs[this.selected].keyReleased(key);
  }

 public final int getContentHeight()
  {
    // Children see the host's height minus the strip.
    return super.host.getContentHeight() - this.tabHeight;
  }
 
  public final int getContentWidth()
  {
    return super.host.getContentWidth();
  }
 
  public final int getThemeColor()
  {
    return 0;
  }
 
  public final void setSize(int w, int h)
  {
    // Images are rebuilt only when the width changes, sized as in the constructor; children are
    // resized every time to the height below the strip.
    if (this.width != w) {
      this.tabHeight = (this.font.getHeight() + 2);
      this.width = w;
      activeImage = MainCanvas.createGradientImage((this.width - 2) / this.tabs.length, this.tabHeight / 2, 8774072, 16777215, false);

      inactiveImage = MainCanvas.createGradientImage((this.width - 2) / this.tabs.length, this.tabHeight / 2, 13158600, 16777215, false);

      this.tabHeight = (activeImage.getHeight() * 2 + 2);
    }
    for (int i = 0; i < this.tabs.length; i++)
      if (this.tabs[ i] != null)
        this.tabs[ i].setSize(w, h - this.tabHeight);
  }
 
  public final void showMessage( String message )
  {
    super.host.showMessage( message );
  }
}
