/*
 * Draws a keyboard-driven popup menu on a MainCanvas, anchored by its bottom edge, with an
 * optional nested PopupMenu per item set through setSubMenu. While openIndex is set, key events go
 * to the open submenu. Otherwise they move the wrapping selection, open a submenu, call
 * listener.menuCommandAction with the selected index and menuId, or close the menu. The owner
 * polls isVisible and takeRedraw to learn when to stop or repaint. Key codes and highlightOffset
 * are static, so the latest constructor or layout sets them for every menu.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu
{
  private static int highlightOffset = 0;
  private static int selectKey;
  private static int cancelKeyA;
  private static int cancelKeyB;
  public int width = 0;
  public int height = 0;
  public int itemHeight = 0;
  private String[] items = null;
  private PopupMenu[] subMenus = null;
  private MainCanvas host = null;
  private int selectedIndex = 0;
  private Font font;
  private int fontHeight;
  private ElneNor listener = null;
  private boolean visible = false;
  private boolean redraw = true;
  private int openIndex = -1;
  public int menuId;

  public PopupMenu(String[] items, MainCanvas host, ElneNor listener)
  {
    // Soft and back key codes are read from PlatformDetector again on each construction.
    selectKey = PlatformDetector.leftSoftKey;
    cancelKeyA = PlatformDetector.rightSoftKey;
    cancelKeyB = PlatformDetector.backKey;
   this.items = items;
   this.host = host;
   this.listener = listener;
   // menuId is passed with every command so the listener can tell which menu fired it.
   this.menuId = host.nextId();
   this.subMenus = new PopupMenu[items.length];
   layout();
  }
 
  private void layout()
  {
    // Clears every submenu slot, so setSubMenu only takes effect after layout has run, which the
    // constructor does.
    for (int i = 0; i < this.subMenus.length; i++)
       this.subMenus[i] = null;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.fontHeight = this.font.getHeight();
    // Leaves 4 pixels above and below the rows: three items at font height 14 give 50. Width is
    // the widest item plus 12, 6 on each side, since text starts at x + 6.
    this.height = (this.fontHeight * this.items.length + 8);
    // On Nokia the rows are one pixel taller and the highlight starts 2 pixels higher.
    if (PlatformDetector.isNokia()) {
      this.itemHeight = (this.fontHeight + 1);
      highlightOffset = 2;
    } else {
      this.itemHeight = this.fontHeight;
      highlightOffset = 0;
    }
    int i = 0;
    for (int j = 0; j < this.items.length; j++)
    {
      int k = this.font.stringWidth(this.items[j]);
      if (k > i)
         i = k;
    }
    this.width = (i + 12);
  }
 
 public final void keyPressed( int key )
  {
    int action = this.host.getGameAction( key );
    if (this.openIndex != -1)
    {
      // The open submenu gets the key first. LEFT or '4' drops openIndex only if that made the
      // submenu hide, and a cancel key closes this menu as well.
      this.subMenus[this.openIndex].keyPressed(key);
      if ((action == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) {
        if (!this.subMenus[this.openIndex].isVisible())
           this.openIndex = -1;
        this.redraw = true;
      }
      else if ((key == cancelKeyA) || (key == cancelKeyB) || (key == Canvas.KEY_NUM7))
      {
         this.openIndex = -1;
         hide();
      }
      return;
    }
    // LEFT or '4' closes a top-level menu.
    if ((action != Canvas.LEFT) && (key != Canvas.KEY_NUM4))
    {
      if ((action == Canvas.DOWN) || (key == Canvas.KEY_NUM8))
      {
         // Selection wraps: DOWN on the last item goes to the first, UP on the first goes to the
         // last.
         this.selectedIndex = ((this.selectedIndex < this.items.length - 1) ? this.selectedIndex + 1 : 0);
        this.host.repaint();
      }
      else if ((action == Canvas.UP) || (key == Canvas.KEY_NUM2))
      {
         this.selectedIndex = ((this.selectedIndex > 0) ? this.selectedIndex - 1 : this.items.length - 1);
        this.host.repaint();
      }
      else if ((action == Canvas.RIGHT) || (key == Canvas.KEY_NUM6))
      {
         if (this.subMenus[this.selectedIndex] != null)
         {
           this.openIndex = this.selectedIndex;
           this.subMenus[this.selectedIndex].show();
         }
      }
      else if ((action == Canvas.FIRE) || ( key == selectKey ) || (key == Canvas.KEY_NUM5))
      {
         // Hiding first means the listener already sees this menu as closed.
         hide();
         this.listener.menuCommandAction(this.selectedIndex, this.menuId);
      }
      else if ((key == cancelKeyA) || (key == cancelKeyB) || (key == Canvas.KEY_NUM7)) {
        hide();
      }
    }
    else
    {
      hide();
    }
  }

 public final void keyRepeated( int key )
  {
    int action = this.host.getGameAction( key );
    // Only UP and DOWN repeat; while a submenu is open they go to it, otherwise they act like a
    // new press.
    if ((action == Canvas.DOWN) || (key == Canvas.KEY_NUM8) || (action == Canvas.UP) || (key == Canvas.KEY_NUM2))
    {
      if (this.openIndex != -1)
         this.subMenus[this.openIndex].keyRepeated(key);
      else {
        keyPressed(key);
      }
    }
  }
 
  public final boolean isVisible() {
    // A submenu that closed itself, for example after firing a command, closes this menu too, so
    // the whole chain disappears together.
    if ((this.openIndex != -1) && (!this.subMenus[this.openIndex].isVisible()))
    {
      this.visible = false;
      this.openIndex = -1;
      this.redraw = true;
    }
    return this.visible;
  }
 
  public final boolean takeRedraw()
  {
    // Reports a pending redraw once and then clears it.
    if (this.redraw)
    {
      this.redraw = false;
      return true;
    }
    return false;
  }
 
  public final void show()
  {
    this.visible = true;
    this.redraw = true;
    // Each show starts at the first item.
    this.selectedIndex = 0;
    this.host.repaint();
  }
 
  public final void hide()
  {
   this.visible = false;
   this.redraw = true;
   this.host.repaint();
  }

 private int computeItemY(int bottom, int index, int menuHeight)
  {
    // Returns the bottom y for the submenu's paint. The top is bottom - fontHeight * (items.length
    // - index + 1), pulled up to end at host.getFooterY() if it would pass it. Bottom 200, font
    // 10, 4 items, index 1, height 30, footer 180: 200 - 40 = 160, and 190 > 180, so the top
    // becomes 150 and the result is 180.
    int i = bottom - this.fontHeight * (this.items.length - index + 1);
    int j = this.host.getFooterY();
   if (i + menuHeight > j)
     i = j - menuHeight;
    return i + menuHeight;
  }

  public final void paint( Graphics g, int x, int y )
  {
    int y0 = y;
    // The y argument is the bottom edge; the box is drawn upward from it.
    y -= this.height;
    g.setColor(15066597);
    g.fillRect( x, y, this.width, this.height );
    g.setColor(9408399);
    g.drawRect( x, y, this.width - 1, this.height - 1 );
    int yPos = y + 4;
    int xPos = x;
    g.setColor(0);
    g.setFont( this.font );
    for (int i = 0; i < this.items.length; i++) {
      if ( this.selectedIndex == i)
      {
        g.setColor(64);
        g.fillRect( xPos, yPos - highlightOffset, this.width, this.itemHeight );
        g.setColor(16777215);
        g.drawString( this.items[ i], xPos + 6, yPos, Graphics.TOP | Graphics.LEFT);
        // The triangle at the right edge marks items that have a submenu.
        if (this.subMenus[i] != null)
          g.fillTriangle( x + this.width - 6 - 1, yPos + 4, x + this.width - 6 - 1, yPos + 4 + 6, x + this.width - 1, yPos + 4 + 3 );
        g.setColor(0);
      } else {
        g.drawString( this.items[ i], xPos + 6, yPos, Graphics.TOP | Graphics.LEFT);
        if (this.subMenus[i] != null)
          g.fillTriangle( x + this.width - 6 - 1, yPos + 4, x + this.width - 6 - 1, yPos + 4 + 6, x + this.width - 1, yPos + 4 + 3 );
      }
      yPos += this.fontHeight;
    }
    if (this.openIndex != -1)
    {
      int i = computeItemY(y0, this.openIndex, this.subMenus[this.openIndex].height);
      // The submenu opens 25 pixels right of this menu's left edge, moved left to end one pixel
      // inside the host width when it would overflow.
      int xOffset = 25;
      int j = x + xOffset;
      // Shifts the submenu left when it would go past the screen edge.
      if (j + this.subMenus[this.openIndex].width > this.host.getWidth())
         j = this.host.getWidth() - this.subMenus[this.openIndex].width - 1;
      this.subMenus[this.openIndex].paint(g, j, i);
    }
  }

 public final void setSubMenu(PopupMenu subMenu, int index)
  {
    // index must be below items.length, the size of subMenus.
    this.subMenus[index] = subMenu;
  }
}
