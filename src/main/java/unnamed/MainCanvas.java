/*
 * Full-screen LCDUI canvas that lays out a header, a content area for the current InfoPanel, and a
 * footer of soft-key labels, with a PopupMenu and a ProgressBar dialog drawn on top. setTitle must
 * run before painting or key handling, because it creates the dialog and computes every layout
 * value; paint runs it again whenever the screen size changes. In buffered mode width and height
 * are swapped, drawing goes to an offscreen image that is blitted rotated 90 degrees, and
 * translateKey remaps direction keys to match. selectionMenu is never created here and must be
 * assigned before events arrive.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends Canvas implements DisplayHost {
	private Font font = null;
	
	private String title = null;

	private boolean hasTitle = true;

	private String softKeyLabel = null;

	private boolean bufferedPaint = false; // true, Image; false,
											// Graphic;
	
	private boolean menuHidden = true;

	private int leftKeyCode;

	private int rightKeyCode;

	public PopupMenu selectionMenu = null;

	public ProgressBar dialog = null;

	private InfoPanel infoPanel = null;
	
	/**
	 * Forces one full content redraw under an open dialog or menu after showNotify, because
	 * otherwise only the overlay repaints.
	 */
	private boolean needsRepaint = true;

	private int headerHeight;

	private int footerHeight;
	
	private int contentHeight;
	
	private int contentWidth;

	private int menuX;

	private int menuY;

	private int dialogX;

	private int dialogY;
	
	/**
	 * Top-right position used for the dialog when it is not active, 10 px inside the right edge
	 * and 10 px below the header.
	 */
	private int altX;
	
	private int altY;
	
	private int idCounter = 0;

	/**
	 * The gradient caches are static and shared. Each holds a half-width tile for its own
	 * orientation, since the width differs between modes.
	 */
	private static Image gradientImage = null;

	private static Image halfGradientImage = null;

	private static Image offscreenBuffer = null;

	/**
	 * Physical canvas size. getHeight and getWidth swap the two in buffered mode.
	 */
	public static int screenHeight = 0;

	public static int screenWidth = 0;

	public ElneNor app = null;

	// in rotated mode the directional keys are remapped to match the turned screen
	private int translateKey(int keyCode) {
		int mappedKey = keyCode;

		if (bufferedPaint) {
			int gameAction = getGameAction(keyCode);
			if (gameAction == DOWN || keyCode == '8') {
				// In rotated mode, pressing DOWN or '8' delivers '6' to the handlers. Mapped keys
				// are digit codes, so listeners see '2', '4', '6' or '8' rather than game-action
				// codes.
				mappedKey = '6';
			} else if (gameAction == UP || keyCode == '2') {
				mappedKey = '4';
			} else if (gameAction == RIGHT || keyCode == '6') {
				mappedKey = '2';
			} else if (gameAction == LEFT || keyCode == '4') {
				mappedKey = '8';
			}
		}

		return mappedKey;
	}

	public final void keyPressed(int keyCode) {
		keyCode = translateKey(keyCode);

		// Key dispatch order: dialog first, then the open menu, then the canvas's own shortcuts,
		// and only then the info panel.
		if (dialog.shown) {
			dialog.handleKey(keyCode);
		} else if (selectionMenu.isVisible()) {
			selectionMenu.keyPressed(keyCode);
		} else if (keyCode == '*') {
			toggleMenu();
		} else if (keyCode == leftKeyCode || keyCode == rightKeyCode) {
			if (selectionMenu.isVisible()) {
				selectionMenu.hide();
			} else {
				selectionMenu.show();
			}
		} else if (infoPanel != null) {
			infoPanel.keyPressed(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {
		keyCode = translateKey(keyCode);

		if (dialog.shown) {
			return;
		}

		if (selectionMenu.isVisible()) {
			selectionMenu.keyRepeated(keyCode);
		} else if (keyCode == '*' || keyCode == leftKeyCode) {
			return;
		} else if (keyCode == rightKeyCode) {
			return;
		} else if (infoPanel != null) {
			infoPanel.keyRepeated(keyCode);
		}
	}

	private void updateContentHeight() {
		// Example with a height of 320 and header = footer = 16: normal layout gives 288, no title
		// gives 304, menu mode with a title gives 304, and menu mode without a title gives 320.
		contentHeight = (menuHidden) ? (hasTitle) ? getHeight()
				- footerHeight - headerHeight : getHeight() - footerHeight
				: (hasTitle) ? getHeight() - headerHeight : getHeight();
	}

	private void drawContent(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		if(infoPanel != null) {
			// Clips the panel to the content rectangle so it cannot paint over the header. The
			// rectangle starts at y 0 when there is no title.
			g.setClip(0, (hasTitle == false) ? 0 : headerHeight, contentWidth, contentHeight);
			infoPanel.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	private Image getGradient() {
		if (bufferedPaint) {
			if (halfGradientImage == null) {
				halfGradientImage = createGradientImage(getWidth() / 2,
						headerHeight, 0x85E1B8, 0xE0F8ED, false);

				// Keeps the header and footer equal to the tile height.
				headerHeight = halfGradientImage.getHeight();
				footerHeight = headerHeight;
			}

			return halfGradientImage;
		}

		if (gradientImage == null) {
			gradientImage = createGradientImage(getWidth() / 2, headerHeight,
					0x85E1B8, 0xE0F8ED, false);

			headerHeight = gradientImage.getHeight();
			footerHeight = headerHeight;
		}

		return gradientImage;
	}

	/**
	 * Only records the mode and the owner. Layout waits for setTitle.
	 */
	public MainCanvas(ElneNor screen, boolean bufferedMode) {
		bufferedPaint = bufferedMode;
		
		PlatformDetector.detectPlatform();

		setFullScreenMode(true);
		
		app = screen;
	}

	public final void setBufferedPaint(boolean enable) {
		bufferedPaint = enable;

		// The dialog must already exist, so setTitle must have run before this call. The setTitle
		// call then recomputes the layout with the swapped dimensions.
		dialog.resize();
		
		setTitle(title);
		
		if(infoPanel != null) {
			infoPanel.setSize(getContentWidth(), getContentHeight());
		}
	}
	
	public final void setTitle(String title) {
		setFullScreenMode(true);
		
		// The physical size is captured once here; paint refreshes it when the display changes.
		if(screenHeight == 0) {
			screenHeight = super.getHeight();
		}
		
		if(screenWidth == 0) {
			screenWidth = super.getWidth();
		}
		
		if(dialog == null) {
			dialog = new ProgressBar(this, app);
		}
		
		// Reallocates the offscreen image when it is missing or has the wrong size. In buffered
		// mode its width is the physical height.
		if (bufferedPaint && (offscreenBuffer == null || offscreenBuffer.getWidth() != getWidth() || offscreenBuffer.getHeight() != getHeight())) {
			offscreenBuffer = Image.createImage(getWidth(), getHeight());
		}
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		this.title = title;

		this.leftKeyCode = PlatformDetector.leftSoftKey;
		this.rightKeyCode = '7';

		// A null title clears hasTitle, but a non-null one does not restore it; toggleMenu and
		// setInfoPanel do that.
		if (title == null) {
			hasTitle = false;
		}

		// The header is the small bold system font plus 2 px. The footer uses the same height.
		headerHeight = 2 + font.getHeight();
		footerHeight = headerHeight;

		menuX = 1;
		menuY = getHeight() - footerHeight;

		// The active dialog is centred horizontally and sits 8 px above the footer.
		dialogX = (getWidth() - dialog.getWidth(true)) / 2;
		dialogY = getHeight() - footerHeight - dialog.getHeight(true) - 8;

	
		altX = getWidth() - dialog.getWidth(false) - 10;
		altY = headerHeight + 10;
		
		updateContentHeight();
		
		contentWidth = getWidth();
		
		// Called for its side effect: it builds the cached tile and syncs the header and footer
		// heights to it.
		getGradient();
	}

	public final int getThemeColor() {
		return 0x85E1B8;
	}

	public final int getFooterY() {
		return getHeight() - footerHeight;
	}

	private void drawHeader(Graphics g) {
		if (hasTitle) {
			g.drawImage(getGradient(), 0, 0, Graphics.TOP | Graphics.LEFT);
			// Two half-width tiles side by side cover the full width.
			g.drawImage(getGradient(), getWidth() / 2, 0, Graphics.TOP
					| Graphics.LEFT);

			g.setColor(0x000000);

			if(infoPanel != null) {
				if(infoPanel.title != null) {
					g.drawString(infoPanel.title, 5, 1, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawFooter(Graphics g) {
		if(menuHidden || selectionMenu.isVisible()) {
			g.drawImage(getGradient(), 0, getHeight(), Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawImage(getGradient(), getWidth() / 2, getHeight(),
					Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0x000000);
	
			// Labels sit on the bottom pixel row, 5 px in from either side.
			int top = getHeight() - 1;
			int right = getWidth() - 5;
	
			if (dialog.shown) {
				if (dialog.active) {
					g.drawString("Cancel", right, top, Graphics.BOTTOM
							| Graphics.RIGHT);
				}
			} else if (selectionMenu.isVisible()) {
				g.drawString("Select", 5, top, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("Cancel", right, top, Graphics.BOTTOM
						| Graphics.RIGHT);
			} else {
				g.drawString("Menu", 5, top, Graphics.BOTTOM | Graphics.LEFT);
	
				if (softKeyLabel != null) {
					g.drawString(softKeyLabel, right, top, Graphics.BOTTOM
							| Graphics.RIGHT);
				}
			}
		}
	}

	public final void showMessage(String text) {
		softKeyLabel = text;
	}

	public final int getHeight() {
		return (bufferedPaint) ? screenWidth : screenHeight;
	}

	public final int getWidth() {
		return (bufferedPaint) ? screenHeight : screenWidth;
	}

	public final int getContentWidth() {
		return infoPanel != null ? contentWidth : getWidth();
	}
	
	public final int getContentHeight() {
		return contentHeight;
	}
	
	public final void paint(Graphics g) {
		// On a size change, such as a rotation, a tile whose width is no longer half the screen is
		// dropped so getGradient rebuilds it, then the layout and the panel size are recomputed.
		if(screenHeight != super.getHeight() || screenWidth != super.getWidth()) {
			screenHeight = super.getHeight();
			screenWidth = super.getWidth();

			if(bufferedPaint) {
				if (halfGradientImage != null && halfGradientImage.getWidth() != getWidth() / 2) {
					halfGradientImage = null;
				}	
			} else if (gradientImage != null && gradientImage.getWidth() != getWidth() / 2) {
				gradientImage = null;
			}
			
			setTitle(title);
			
			if(infoPanel != null) {
				infoPanel.setSize(getContentWidth(), getContentHeight());
			}
		}
			
		Graphics drawable = (bufferedPaint) ? offscreenBuffer.getGraphics() : g;

		if (dialog.shown) {
			// Content is redrawn under an overlay only when the overlay requests it or after
			// showNotify; otherwise the overlay paints over the previous frame.
			if (dialog.consumeRedraw() || needsRepaint) {
				drawContent(drawable);
				needsRepaint = false;
			}
			// Clips to the dialog rectangle: dialogX/dialogY with the active size, or altX/altY
			// with the inactive size.
			drawable.setClip((dialog.active) ? dialogX : altX, (dialog.active) ? dialogY : altY, (dialog.active) ? dialog.getWidth(true) : dialog.getWidth(false), dialog.getHeight(dialog.active));
			dialog.paint(drawable);
			drawable.setClip(0, 0, getWidth(), getHeight());
		} else if (selectionMenu.isVisible()) {
			if (selectionMenu.takeRedraw() || needsRepaint) {
				drawContent(drawable);
				needsRepaint = false;
			}
			selectionMenu.paint(drawable, menuX, menuY);
		} else {
			drawContent(drawable);
		}

		drawable.setFont(font);
		
		// The footer and header are drawn after the content so they sit on top of it.
		drawFooter(drawable);
		drawHeader(drawable);

		
		if (bufferedPaint) {
			// Rotates the offscreen image by 90 degrees onto the real screen. Its width equals the
			// physical height, so the result fills the display.
			g.drawRegion(offscreenBuffer, 0, 0, offscreenBuffer.getWidth(),
					offscreenBuffer.getHeight(), Sprite.TRANS_ROT90, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void showNotify() {
		needsRepaint = true;
	}

	/**
	 * Returns true when menu mode is now on.
	 */
	public final boolean toggleMenu() {
		if (menuHidden) {
			menuHidden = false;
			hasTitle = false;
		} else {
			menuHidden = true;

			if (title != null) {
				hasTitle = true;
			}
		}

		updateContentHeight();

		repaint();

		return !menuHidden;
	}

	public final boolean isMenuShown() {
		return !menuHidden;
	}

	public final void setInfoPanel(InfoPanel panel) {
		infoPanel = panel;
		// The title comes from the panel, and hasTitle follows whether that title is null.
		title = panel.title;
		this.hasTitle = title != null;
		
		updateContentHeight();
	}

	/**
	 * Builds an opaque RGB image blending color1 into color2. isVertical true steps the color per
	 * column and false steps it per row. Returns null if createRGBImage throws.
	 */
	public static Image createGradientImage(int width, int height,
					int color1, int color2, boolean isVertical) {
		int[] rgbData = new int[width * height];
		
		int startColor1 = (color1 & 0xFF0000) >> 16;
		int startColor2 = (color1 & 0xFF00) >> 8;
		int startColor3 = (color1 & 0xFF);
		
		int endColor1 = (color2 & 0xFF0000) >> 16;
		int endColor2 = (color2 & 0xFF00) >> 8;
		int endColor3 = (color2 & 0xFF);
		
		int color1Range = endColor1 - startColor1;
		int color2Range = endColor2 - startColor2;
		int color3Range = endColor3 - startColor3;
		
		int color = color1;
		
		if (isVertical) {
			for (int x = 0; x < width; ++x) {
				for (int y = 0; y < height; ++y) {
					rgbData[y * width + x] = color;
				}

				// The color is computed after the column is filled, so each column shows the
				// previous step. For width 4 with red going from 0 to 100, the columns get 0, 0,
				// 25, 50.
				int red = startColor1 + ((x * color1Range) / width);
				int green = startColor2 + ((x * color2Range) / width);
				int blue = startColor3 + ((x * color3Range) / width);

				color = 0xFF000000 + (red << 16) + (green << 8) + blue;
			}
		} else {
			int y = 0;

			for (int x = 0; x < rgbData.length; ++x) {
				rgbData[x] = color;

				// Runs at each row start, after that pixel is written. For height 4 with red going
				// from 0 to 100, the rows get 0, 25, 50, 75, except that each row's first pixel
				// keeps the previous row's value.
				if (x % width == 0) {
					int red = startColor1 + ((y * color1Range) / height);
					int green = startColor2 + ((y * color2Range) / height);
					int blue = startColor3 + ((y * color3Range) / height);

					color = 0xFF000000 + (red << 16) + (green << 8) + blue;
					++y;
				}
			}
		}
		
		Image ret = null;
		
		try {
			ret = Image.createRGBImage(rgbData, width, height, false);
		} catch (Exception e) {}
		
		return ret;
	}

	public final Canvas getCanvas() {
		return this;
	}

	public final int nextId() {
		// Post-increment, so the first id handed out is 0.
		return idCounter++;
	}
}
