package elnenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DisplayHost;
import unnamed.InfoPanel;
import unnamed.MainCanvas;
import unnamed.PlatformDetector;

/**
 * List panel for an FTP directory; items[0] is always the current directory and is never
 * selectable, so selection runs from 1 to items.length-1.
 */
public class FileSystemPanel extends InfoPanel {
	private ElneNor owner;
	public FtpItem[] items=null;
	private int selectedIndex=0, topIndex=0;
	private boolean longName=false;
	private long lastClickTime=0;
	
	//cached fonts and row metrics
	private Font normalFont, boldFont;
	private int visibleRows=0, rowHeight, lineHeight;
	private static int textOffset=0;
	
	/**
	 * Icons are static and loaded once, then shared by every panel instance.
	 */
	public static Image folderIcon=null, fileIcon=null, lockedIcon=null,
						zipIcon=null, openFolderIcon=null, whaleIcon=null,
						headerTile=null;
	
	//keypad keys
	private static int parentDirKey, deleteKey;
	
	public FileSystemPanel(DisplayHost host, ElneNor parent) {
		super(host, "No Conn");
		
		// A failed image load is swallowed, but fileIcon is used right after, so a missing
		// "/document.png" ends in a NullPointerException here.
		try {
			parentDirKey=PlatformDetector.backKey;
			deleteKey=PlatformDetector.clearKey;
			
			//load resources this object needs
			if(fileIcon==null) fileIcon=Image.createImage("/document.png");
			if(folderIcon==null) folderIcon=Image.createImage("/folder_green.png");
			if(openFolderIcon==null) openFolderIcon=Image.createImage("/folder_green_open.png");
			if(lockedIcon==null) lockedIcon=Image.createImage("/file_locked.png");
			if(zipIcon==null) zipIcon=Image.createImage("/file_zipped.png");
			if(whaleIcon==null) whaleIcon=Image.createImage("/smallWhale.png");
			if(headerTile==null)
				headerTile=MainCanvas.createGradientImage(40, (host.getContentHeight()/2)+10, 0xC8C8C8, 0xFFFFFF, false);
		}catch (Exception err) {}
		
		owner=parent;
		normalFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight=normalFont.getHeight();
		// Rows must fit the icon as well as the text, so the taller of the two sets lineHeight.
		if(fileIcon.getHeight()>lineHeight) lineHeight=fileIcon.getHeight();
		// On Nokia each highlighted row gets 2 extra pixels and is shifted up by textOffset so the
		// fill covers the text.
		if(PlatformDetector.isNokia()) {
			rowHeight=lineHeight+2;
			textOffset=2;
		}else{
			rowHeight=lineHeight;
			textOffset=0;
		}
		host.showMessage("Back");
	}
	/**
	 * Passing null clears the listing and shows "No Conn"; a non-null array must hold at least one
	 * entry, since items[0] is read.
	 */
	public final void setItems(FtpItem[] newItems, String newTitle) {
		items=newItems;
		if(items!=null) {
			//determine whether the first entry's name is wider than the space beside the icon
			longName=normalFont.stringWidth(items[0].name)>host.getCanvas().getWidth()-(fileIcon.getWidth()+7);
			title=newTitle;
		}else
			title="No Conn";
		// Selection restarts at 1 because index 0 is the current-directory row.
		selectedIndex=1;
		topIndex=0;
		this.repaint();
	}
	public final void setMarkedAll(boolean marked) {
		if(items==null) return;
		
		// Directories are never marked, so bulk marking only affects files.
		for(int i=0;i<=items.length-1;++i)
			if(!items[i].isDirectory()) items[i].marked=marked;
	}
	public final void keyPressed(int key) {
		if(items==null) return;
		
		//store the current canvas as a temporary variable
		Canvas canvas=this.host.getCanvas();
		
		int gameAction=canvas.getGameAction(key);
		// These keys leave for the parent directory even when the listing holds nothing but the
		// current-directory row.
		if(key==parentDirKey || key==Canvas.KEY_NUM1 || key==PlatformDetector.rightSoftKey) {
			owner.cdParentDir(this);
			return;
		}else if(key==deleteKey) {
			owner.deleteSelected();
			return;
		}
		// With only items[0] there is nothing to move to or open.
		if(items.length<=1) return; //if directory is empty, ignore
		
		if(gameAction==Canvas.DOWN || key==Canvas.KEY_NUM8) {
			//go to the next item
			if(selectedIndex<items.length-1) {
				++selectedIndex;
				// Scrolls one row once the selection passes the last visible row; visibleRows
				// comes from the last paint, so it is 0 before the first paint.
				if(topIndex<=(selectedIndex-this.visibleRows)) ++topIndex;
			}else{ //it's the last item, so go to first item
				// Wrapping down returns to row 1 and shows the list from the top.
				selectedIndex=1;
				topIndex=0;
			}
			this.repaint();
		} else if(gameAction==Canvas.UP || key==Canvas.KEY_NUM2) {
			//to the previous item
			if(selectedIndex>1) {
				--selectedIndex;
				if(selectedIndex<topIndex) {
					--topIndex;
					//make sure the top-most item isn't outside drawing area 
					if(topIndex==1) topIndex=0;
				}
			}else{ //it's the first item, so go to last
				selectedIndex=items.length-1;
				// Wrapping up shows the last page; with 10 items and 4 visible rows the top
				// becomes 6.
				topIndex=selectedIndex-this.visibleRows+1;
				if(selectedIndex==0) selectedIndex=1;
				if(topIndex<0) topIndex=0;
			}
			this.repaint();
		} else if(gameAction==Canvas.FIRE || key==Canvas.KEY_NUM5) {
			if(items[selectedIndex].isDirectory()) {
				//selected item is a directory -- go to it
				owner.changeDir(items[selectedIndex].name, this);
				return;
			}
			//toggle mark to reflect the negation of its current state
			items[selectedIndex].marked=!items[selectedIndex].marked;
			//make sure double-click is within range of 0.6 seconds
			long clickTime=System.currentTimeMillis();
			// A second FIRE within 600 ms opens the file; the first press has already toggled the
			// mark, so a double click leaves it toggled twice.
			if(clickTime-lastClickTime<600) {
				lastClickTime=clickTime;
				owner.openFile();
				return;
			}
			lastClickTime=clickTime;
			this.repaint();
		}
	}
	/**
	 * Only navigation repeats; FIRE and the other keys would toggle or act again on every repeat.
	 */
	public final void keyRepeated(int key) {
		if(items==null) return;
		
		Canvas canvas=this.host.getCanvas();
		int gameAction=canvas.getGameAction(key);
		
		//support key-repeat for down and up keys
		if((gameAction==Canvas.DOWN || key==Canvas.KEY_NUM8)
				|| (gameAction==Canvas.UP || key==Canvas.KEY_NUM2))
			this.keyPressed(key);
	}
	//--for internal use inside paint()--
	private void drawIcon(int index, int x, int y, Graphics g) { 
		// Row 0 always shows the open-folder icon whatever its type.
		if(index==0)
			g.drawImage(openFolderIcon, x, y, Graphics.TOP | Graphics.LEFT);
		else if(items[index].isDirectory())
			g.drawImage(folderIcon, x, y, Graphics.TOP | Graphics.LEFT);
		else if(items[index].hasFlag((byte)3))
			g.drawImage(lockedIcon, x, y, Graphics.TOP | Graphics.LEFT);
		else if(items[index].hasFlag((byte)4))
			g.drawImage(zipIcon, x, y, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(fileIcon, x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Any out-of-range index or missing image aborts the rest of the frame silently.
	 */
	public final void paint(Graphics g) {
		try {
			//make sure whole area is redrawn if necessary
			int clipX=g.getClipX(), clipY=g.getClipY(), h=g.getClipHeight(), w=g.getClipWidth();
			//draw a decorative header
			for(int x=0; x<w; x+=headerTile.getWidth()) { //move right-wards from beginning x of 0
				g.drawImage(headerTile, x, clipY, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, clipY+headerTile.getHeight(), w, h-headerTile.getHeight());
			g.drawImage(whaleIcon, w-15, clipY+h-15,
					Graphics.BOTTOM | Graphics.RIGHT);
			
			if(items!=null) {
				//x-position for icon
				int x=clipX+1;
				//x-position for text
				int x2=x+fileIcon.getWidth()+5+1;

				//now make sure calculated # rows is up-to-date
				visibleRows=(h-3)/lineHeight; 

				int y=clipY+3;
				g.setFont(normalFont);
				for(int s=this.topIndex;s<(topIndex+visibleRows) && s<items.length;++s) {
					//color 64 is the dark blue background of the selected row
					if(this.selectedIndex==s) {
						// 64 is 0x000040.
						g.setColor(64);
						g.fillRect(clipX, y-textOffset, w, rowHeight);
						//draw information regarding the selected file again
						//1. draw icon
						drawIcon(s, x, y, g);
						//2. draw title
						g.setColor(0xFFFFFF);
						if(items[s].marked) g.setFont(boldFont);
						g.drawString(items[s].name, x2, y,
								Graphics.TOP | Graphics.LEFT);
						g.setFont(normalFont);

						//put back the color to black for drawing other items
						g.setColor(0);
					} else if(items[s].marked) {
						//put a light green color as background for marked item
						g.setColor(0x85E1B8);
						//now fill background
						g.fillRect(clipX, y-textOffset, w, rowHeight);
						//draw marked entry's icon and title over the fill
						drawIcon(s, x, y, g);
						g.setColor(0);
						g.drawString(items[s].name, x2, y,
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(0);
						//the first item is a reference to the current directory
						if(s==0) {
							//if filename is long, display only its tail
							int anchor, x3;
							// A long current path is right-anchored at the screen edge so its tail
							// stays readable while the clip cuts the head.
							if(longName) {
								anchor=Graphics.RIGHT;
								x3=w;
							} else {
								anchor=Graphics.LEFT;
								x3=x2;
							}
							//set clipping so the text doesn't pass beyond its area
							g.setClip(x2, clipY, w-x2, lineHeight+3);
							g.drawString(items[s].name, x3, y,
									Graphics.TOP | anchor);
							//set it back so that drawing other icons will work OK
							g.setClip(clipX, clipY, w, h);
						} else
							g.drawString(items[s].name, x2, y,
									Graphics.TOP | Graphics.LEFT);
						drawIcon(s, x, y, g);
					}
					y+=lineHeight;
				}
			}
		}catch (ArrayIndexOutOfBoundsException err) {
		}catch(NullPointerException err) {} //do nothing
	} 
	/**
	 * May return the current-directory row only if selectedIndex was never moved off it; setItems
	 * always sets it to 1.
	 */
	public final FtpItem getSelectedItem() {
		if(items!=null && this.selectedIndex<items.length) 
			return items[this.selectedIndex];
		return null;
	}
	/**
	 * With nothing marked the selected item alone is returned, so callers always get at least one
	 * item when the folder holds any; an empty folder gives null.
	 */
	public final FtpItem[] getMarkedItems() {
		if(items==null || this.selectedIndex>=items.length) return null;
		
		FtpItem[] markedItems=null;
		int markedCount=0;
		for(int i=0;i<items.length;++i)
			if(items[i].marked) ++markedCount;
		if(markedCount==0) {
			markedItems=new FtpItem[1];
			markedItems[0]=items[this.selectedIndex];
		}else{
			markedItems=new FtpItem[markedCount];
			int s=0;
			for(int i=0;i<items.length;++i)
				if(items[i].marked) markedItems[s++]=items[i];
		}
		return markedItems;
	}
}
