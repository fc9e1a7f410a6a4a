package unnamed;

import elnenor.ElneNor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress Dialog
 * 
 */
public final class ProgressBar
{
   //progress min. and max.
   public long max = 0;
   private long progress = 0;
   //description
   public String title = "";
   public String detail = "";
   //rendering related
   private Canvas canvas = null;
   public boolean shown = false;
   private Font font;
   private int lineHeight;
   //width and height of drawing region
   private int width = 0;
   private int height = 0;
   private int barHeight = 0;
   private int barWidth = 0;
   private int filledWidth = 0;
   // margin to use from the edge of drawing area
   private int margin = 0;
   // cancel key
   private static int cancelKey;
   //owner
   private ElneNor owner = null;
   // if active, use full-screen dialog
   // to show progress along with details
   // but if false only use an hourglass icon
   public boolean active = false;
   public static Image hourglass = null;
   
   //constructor
   public ProgressBar(Canvas c, ElneNor owner)
   {
      canvas = c;
      this.owner = owner;
      cancelKey = PlatformDetector.rightSoftKey;
      layout();
   }
   public final void resize()
   {
      //recalculate place-holders' size/position
      layout();
   }
   private void layout()
   {
      if(hourglass == null)
         try { hourglass = Image.createImage("/hourglass.png"); }
         catch(IOException err) { }
      //set font
      font = Font.getFont(
         Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      lineHeight = font.getHeight();
      width = canvas.getWidth() - 12;
      barHeight = font.getHeight() + 2;
      barWidth = width - 6;
      //text line heights + bar height + their spaces
      height = 1 + lineHeight + 1 + barHeight + 1 + lineHeight + 1;
      margin = 3;
   }
   public final int getWidth(boolean fullScreen)
   {
      // Hourglass size in compact mode; if the hourglass image failed to load this throws.
      return (fullScreen) ? width : hourglass.getWidth();
   }
   public final int getHeight(boolean fullScreen)
   {
      return (fullScreen) ? height : hourglass.getHeight();
   }
   //whether or not we should redraw
   private boolean needsRedraw = true;
   /**
    * Returns true once per show or hide, then false until the next one.
    */
   public final boolean consumeRedraw()
   {
      if(needsRedraw)
      {
         needsRedraw = false;
         return true;
      }
      return false;
   }
   public final void paint(Graphics g)
   {
      int x = g.getClipX(), y = g.getClipY();
      // do we fully show it? if not, draw hourglass
      if(!active)
         g.drawImage(hourglass, x, y, Graphics.TOP | Graphics.LEFT);
      else
      {  /** show whole thing **/
         g.setFont(font);
         g.setColor(0xe1e1e1);
         g.fillRect(x, y, width, height);
         g.setColor(0);
         g.drawRect(x, y, width - 1, height - 1);
         //draw progress bar text
         x += 3;
         y += 1;
         g.drawString(title, x, y,
            Graphics.TOP | Graphics.LEFT);
         //draw progress bar
         y += lineHeight + 1;
         g.setColor(0xffffff);
         g.fillRect(x - 3 + margin, y, barWidth, barHeight);
         g.setColor(0xb3ecd2);
         g.fillRect(x - 3 + margin, y, filledWidth, barHeight);
         g.setColor(0);
         g.drawRect(x - 3 + margin, y, barWidth - 1, barHeight - 1);
         //show details
         y += barHeight + 1;
         g.drawString(detail, x - 3 + (width / 2), y,
            Graphics.TOP | Graphics.HCENTER);
      }
   }
   // set new progress value (repaints if shown)
   public final void setProgress(long newProgress)
   {
      progress = newProgress;
      // The bar fills proportionally and is capped at full; with an unknown max of 0 it shows
      // full, e.g. 250 of 1000 on a 100-pixel bar fills 25.
      filledWidth = (max != 0) ?
                    ((progress > max) ? barWidth : (int)(progress * barWidth / max)) :
                      barWidth;
      if(shown) canvas.repaint();
   }
   public final void show()
   {
      shown = true;
      needsRedraw = true;
      canvas.repaint();
   }
   public final void hide()
   {
      shown = false;
      needsRedraw = true;
      canvas.repaint();
   }
   public final void handleKey(int key)
   {
      // Cancel only works in the full dialog, not while only the hourglass shows.
      if((key == cancelKey || key == Canvas.KEY_NUM7)
         && active)
      {
         hide();
         owner.progressBarCancel();
      }
   }
}
