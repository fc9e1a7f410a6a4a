/*
 * Shows a StringBuffer as word-wrapped, scrollable text on a canvas panel, with incremental search
 * and match highlighting. setText and setFont start a background thread that fills lineOffsets
 * with the first character of each wrapped line, while paint and find read that table as it grows.
 * When the page needs lines not laid out yet, paint draws only the background and sets
 * loadPending, and the loader repaints once they exist. Keys move topLine by a line or a page.
 * find stores a match as inclusive character offsets plus the indices of its first and last lines;
 * paint highlights that range and the next find continues from it.
 */
package unnamed;

import elnenor.ElneNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextViewer extends InfoPanel {

    /**
     * Held by reference; the line table is rebuilt only by setText or setFont, so either must run
     * again after the buffer's contents change.
     */
    private StringBuffer text = null;
    private Font font;
    private int lineHeight;
    /**
     * Computed as (viewHeight - 2) / lineHeight in setText and on every paint; e.g. a 200-pixel
     * view with a 14-pixel font gives 14 lines.
     */
    private int linesPerPage = 0;
    /**
     * Index of the first line on screen; the loader clamps it below lineCount once layout
     * finishes.
     */
    private int topLine = 0;
    /**
     * Last line on screen, set by paint; find uses it to decide whether a match is already
     * visible.
     */
    private int bottomLine = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    public ConnectionSettings settings;
    /**
     * Static, so the value copied from PlatformDetector by the latest constructor serves every
     * viewer.
     */
    private static int backKey;
    public ElneNor elneNor;
    /**
     * Null until the first find, and keys 9 and 3 do nothing while it is null.
     */
    private String searchText = null;
    /**
     * matchStart and matchEnd are inclusive character offsets of the current match; matchEnd of -1
     * means no match, which turns off highlighting and makes find start from the line's first
     * character.
     */
    private int matchStart = 0;
    private int matchEnd = -1;
    /**
     * matchLine is the line where the match begins, which a backward search continues from;
     * matchLineIndex is the line where it ends, which a forward search continues from.
     */
    private int matchLine = 0;
    private int matchLineIndex = 0;
    private ScrollBar scrollBar = null;
    /**
     * True once the loader has finished, or has stopped on an overflowing table; paint only waits
     * for more lines while it is false.
     */
    private boolean loaded = false;
    /**
     * Set by paint when the page reaches past the lines laid out so far; the loader clears it and
     * repaints once the page's last line exists.
     */
    private boolean loadPending = false;
    // Character offset at which each wrapped display line begins
    private int[] lineOffsets;
    /**
     * Number of valid entries in lineOffsets; reset to zero before each load and raised by the
     * loader.
     */
    private int lineCount = 0;
    // The loader whose line table counts; one started before it stops at its next line
    private volatile Thread loader = null;

    public TextViewer(DisplayHost display, ElneNor elneNor, String name, ConnectionSettings settings) {
        super(display, name);
        // The line table holds one slot per ten units of settings.maxFileSize; a text that
        // wraps into more lines overflows it and loading stops with a truncation error.
        this.lineOffsets = new int[settings.maxFileSize / 10];
        this.settings = settings;
        this.elneNor = elneNor;
        this.font = Font.getFont(settings.fontFace, settings.fontStyle, settings.fontSize);
        this.lineHeight = this.font.getHeight();
        // Used for wrapping until the first paint replaces it with the clip width.
        this.viewWidth = display.getContentWidth();
        backKey = PlatformDetector.backKey;
        display.showMessage("Back");
    }

    private ScrollBar getScrollBar() {
        // Created on first use with the view height at that time; paint updates the height when
        // the clip height changes.
        if (this.scrollBar == null) {
            this.scrollBar = new ScrollBar(4, this.viewHeight, this.settings.backgroundColor, super.host.getThemeColor());
        }
        return this.scrollBar;
    }

    // Computes the line breaks in the background so the view can paint while loading
    private void startLoad() {
        // Whichever thread is currently stored in loader owns the shared layout state; a
        // superseded thread returns without touching it.
        Thread loader = new Thread() {
            public final void run() {
                try {
                    TextViewer.this.computeLineOffsets();
                    if (TextViewer.this.loader != this) {
                        return;
                    }
                    // Keeps topLine inside the new table, e.g. topLine 120 after relaying out into
                    // 80 lines becomes 79.
                    if (TextViewer.this.lineCount == 0) {
                        TextViewer.this.topLine = 0;
                    } else if (TextViewer.this.topLine >= TextViewer.this.lineCount) {
                        TextViewer.this.topLine = TextViewer.this.lineCount - 1;
                    }
                    TextViewer.this.loaded = true;
                    if (TextViewer.this.loadPending) {
                        TextViewer.this.loadPending = false;
                    }
                    TextViewer.this.repaint();
                } catch (OperationException e) {
                    // The lines laid out before the table ran full are shown, and the user is told.
                    if (TextViewer.this.loader == this) {
                        TextViewer.this.loaded = true;
                        TextViewer.this.elneNor.showError(e.getMessage());
                        TextViewer.this.repaint();
                    }
                }
            }
        };
        // The new thread is registered before the old one is joined, so the old one sees it is
        // stale at its next line and ends quickly. loaded and lineCount are reset only after the
        // join, so the stopped thread cannot write over the reset. The join blocks the caller, and
        // an interrupt just ends the wait.
        Thread previous = this.loader;
        this.loader = loader;
        try {
            if (previous != null) {
                previous.join();
            }
        } catch (InterruptedException e) {
        }
        this.loaded = false;
        this.lineCount = 0;
        loader.start();
    }

    public final void setText(StringBuffer content) throws OperationException {
        // The page size is taken from the host before any paint so that keys work at once; the
        // match is cleared but the query is kept for keys 9 and 3. A null content throws only
        // after these resets.
        this.viewHeight = super.host.getContentHeight();
        this.linesPerPage = (this.viewHeight - 2) / this.lineHeight;
        this.matchLine = 0;
        this.matchLineIndex = 0;
        this.matchStart = 0;
        this.matchEnd = -1;
        if (content == null) {
            throw new OperationException("Can not display file");
        } else {
            this.text = content;
            this.startLoad();
            this.repaint();
        }
    }

    // Searches from the last match in the given direction, wrapping around the text once
    public final void find(String query, boolean continueSearch, boolean forward) {
        int queryLength;
        if (!continueSearch) {
            this.searchText = query;
            this.matchLine = 0;
            this.matchLineIndex = 0;
            this.matchStart = 0;
            this.matchEnd = -1;
        }

        if (this.searchText == null) {
            return;
        }

        queryLength = this.searchText.length();
        // An empty query leaves the view and the match unchanged.
        if (queryLength == 0) {
            return;
        } else {
            if (forward) {
                int matchLen = 0;
                int matchStartPos = 0;
                int startLine = 0;
                // The forward scan begins on the line where the last match ended, just past its
                // last character on the first pass.
                int i = this.matchLineIndex;
                boolean keepSearching = true;
                boolean firstPass = true;

                while (true) {
                    char ch;
                    int lineStart = this.lineOffsets[i];
                    if (i == this.matchLineIndex && firstPass && this.matchEnd != -1) {
                        lineStart = this.matchEnd + 1;
                    }
                    // Inclusive last character of line i: one before the next line's start, or the
                    // text's last character on the final line.
                    int lineEnd = (i + 1 >= this.lineCount ? this.text.length() : this.lineOffsets[i + 1]) - 1;

                    int scanPos = lineStart;
                    while (true) {
                        if (scanPos > lineEnd) {
                            // Leaving the starting line the first time only records it. Arriving
                            // there again after wrapping past the last line scans it from its
                            // first character, then gives up, leaving the previous match in place.
                            if (i == this.matchLineIndex) {
                                if (firstPass) {
                                    firstPass = false;
                                } else {
                                    keepSearching = false;
                                }
                            }
                            ++i;
                            if (i >= this.lineCount) {
                                i = 0;
                            }
                            if (!keepSearching) {
                                return;
                            }
                            break;
                        }

                        ch = this.text.charAt(scanPos);
                        // A partial match carries across line boundaries. On a mismatch the scan
                        // goes back to the character after the partial match's first one, which
                        // may lie on an earlier line.
                        if (ch == this.searchText.charAt(matchLen)) {
                            if (matchLen == 0) {
                                matchStartPos = scanPos;
                                // After a backtrack the scan position can lie on an earlier line
                                // than i, so the line is found from the offset itself.
                                startLine = this.lineOf(scanPos, i);
                            }
                            ++matchLen;
                            if (matchLen == queryLength) {
                                this.matchLine = startLine;
                                this.matchLineIndex = this.lineOf(scanPos, i);
                                this.matchStart = matchStartPos;
                                this.matchEnd = scanPos;

                                int targetTop;
                                if (this.matchLine > 2) {
                                    targetTop = this.matchLine - 3;
                                } else {
                                    targetTop = 0;
                                }

                                if (this.matchLine < this.topLine || this.matchLine > this.bottomLine) {
                                    this.topLine = targetTop;
                                }

                                this.repaint();
                                return;
                            }
                        } else {
                            // Example: the query "aab" in "aaab" fails at offset 2 after matching
                            // two characters, the scan resumes at offset 1, and the match is found
                            // at 1 to 3.
                            if (matchLen > 0 && matchStartPos < scanPos) {
                                scanPos = matchStartPos;
                            }
                            matchLen = 0;
                        }
                        ++scanPos;
                    }
                }
            } else {
                // The backward scan compares from the query's last character, counting lookBack
                // down to -1.
                int lookBack = queryLength - 1;
                int backStart = 0;
                int j;
                int backLine = j = this.matchLine;
                boolean keepSearching = true;
                boolean firstPass = true;

                while (true) {
                    char ch;
                    int lineStart = this.lineOffsets[j];
                    int lineEnd = (j + 1 >= this.lineCount ? this.text.length() : this.lineOffsets[j + 1]) - 1;
                    // On the first pass the line is cut short just before the previous match, so
                    // the same match is not found again.
                    if (j == this.matchLine && firstPass && this.matchEnd != -1) {
                        lineEnd = this.matchStart - 1;
                    }

                    int scanPos = lineEnd;
                    while (true) {
                        if (scanPos < lineStart) {
                            // Mirrors the forward case: the starting line is searched again after
                            // wrapping from the first line to the last, then the search gives up.
                            if (j == this.matchLine) {
                                if (firstPass) {
                                    firstPass = false;
                                } else {
                                    keepSearching = false;
                                }
                            }
                            --j;
                            if (j < 0) {
                                j = this.lineCount - 1;
                            }
                            if (!keepSearching) {
                                return;
                            }
                            break;
                        }

                        ch = this.text.charAt(scanPos);
                        if (ch == this.searchText.charAt(lookBack)) {
                            if (lookBack == queryLength - 1) {
                                backStart = scanPos;
                                backLine = this.lineOf(scanPos, j);
                            }
                            --lookBack;
                            if (lookBack == -1) {
                                // The stored offsets and lines follow the same meaning as in a
                                // forward match, so either direction can continue from it.
                                this.matchLine = this.lineOf(scanPos, j);
                                this.matchLineIndex = backLine;
                                this.matchStart = scanPos;
                                this.matchEnd = backStart;

                                int targetTop;
                                if (this.matchLine > 2) {
                                    targetTop = this.matchLine - 3;
                                } else {
                                    targetTop = 0;
                                }

                                if (this.matchLine < this.topLine || this.matchLine > this.bottomLine) {
                                    this.topLine = targetTop;
                                }

                                this.repaint();
                                return;
                            }
                        } else {
                            // A partial match is retried from the character before its last one.
                            if (lookBack < queryLength - 1 && backStart > scanPos) {
                                // Example: the query "baa" in "baaa" fails at offset 1 after
                                // matching from offset 3, the scan resumes at offset 2, and the
                                // match is found at 0 to 2.
                                scanPos = backStart;
                            }
                            lookBack = queryLength - 1;
                        }
                        --scanPos;
                    }
                }
            }
        }
    }

    // The line that holds the character at offset, looked for from the given line
    private int lineOf(int offset, int line) {
        while (line > 0 && this.lineOffsets[line] > offset) {
            --line;
        }
        while (line + 1 < this.lineCount && this.lineOffsets[line + 1] <= offset) {
            ++line;
        }
        return line;
    }

    public final void setBackground(int value) {
        // Writes into the shared settings object, so the colour persists there as well as
        // appearing on the next paint.
        this.settings.backgroundColor = value;
        this.repaint();
    }

    public final void setForeground(int value) {
        this.settings.textColor = value;
        this.repaint();
    }

    public final void setFont(int face, int style, int size) throws OperationException {
        // A value of -1 leaves that attribute as it is. Any call relays out the text because
        // wrapping depends on character widths, and clears the match because its line indices
        // would be stale.
        if (face != -1) {
            this.settings.fontFace = face;
        }
        if (style != -1) {
            this.settings.fontStyle = style;
        }
        if (size != -1) {
            this.settings.fontSize = size;
        }
        this.font = Font.getFont(this.settings.fontFace, this.settings.fontStyle, this.settings.fontSize);
        this.lineHeight = this.font.getHeight();
        this.matchLine = 0;
        this.matchLineIndex = 0;
        this.matchStart = 0;
        this.matchEnd = -1;
        this.startLoad();
        this.repaint();
    }

    public final int getLineStartOffset() {
        // Offset of the first character on screen, or 0 when nothing is laid out.
        return this.lineCount == 0 ? 0 : this.lineOffsets[this.topLine];
    }

    public final int getLineEndOffset() {
        if (this.lineCount == 0) {
            return 0;
        } else {
            // Offset just past the page: the start of the line after the last visible one, or the
            // text length near the end; e.g. topLine 10 with 14 lines per page and 100 lines gives
            // lineOffsets[24].
            return this.topLine + this.linesPerPage > this.lineCount - 1 ? this.text.length() : this.lineOffsets[this.topLine + this.linesPerPage];
        }
    }

    public final void keyPressed(int keyCode) {
        Canvas canvas = super.host.getCanvas();
        int action = canvas.getGameAction(keyCode);
        // DOWN, UP, RIGHT and LEFT, or the digits 8, 2, 6 and 4, move down or up one line and
        // forward or back one page.
        if (!(action == Canvas.DOWN | keyCode == '8')) {
            if (!(action == Canvas.UP | keyCode == '2')) {
                if (!(action == Canvas.RIGHT | keyCode == '6')) {
                    if (!(action == Canvas.LEFT | keyCode == '4')) {
                        // The back key, '1' and the right soft key all hand closing over to
                        // elneNor.
                        if (keyCode == backKey || keyCode == '1' || keyCode == PlatformDetector.rightSoftKey) {
                            this.elneNor.disposeTextEditor();
                            return;
                        }

                        // '9' moves to the next match and '3' to the previous one; both are
                        // ignored before any search.
                        if (keyCode == '9') {
                            if (this.searchText != null) {
                                this.elneNor.findNextPrevious(true);
                            }
                            return;
                        }

                        if (keyCode == '3') {
                            if (this.searchText != null) {
                                this.elneNor.findNextPrevious(false);
                            }
                            return;
                        }
                    } else if (this.topLine - this.linesPerPage < 0) {
                        this.topLine = 0;
                    } else {
                        this.topLine -= this.linesPerPage;
                    }
                } else {
                    // Paging forward is refused when it would pass the last line, e.g. topLine 90,
                    // 14 per page and 100 lines gives 104, which exceeds 99.
                    if (this.topLine + this.linesPerPage > this.lineCount - 1) {
                        return;
                    }
                    this.topLine += this.linesPerPage;
                }
            } else {
                if (this.topLine <= 0) {
                    return;
                }
                --this.topLine;
            }
        } else {
            // Scrolling down can go as far as the last line, leaving a single line on screen.
            if (this.topLine >= this.lineCount - 1) {
                return;
            }
            ++this.topLine;
        }
        // Also reached for keys none of the tests handle, which then only cause a repaint.
        this.repaint();
    }

    // Only the scrolling keys repeat
    public final void keyRepeated(int keyCode) {
        Canvas canvas = super.host.getCanvas();
        int action = canvas.getGameAction(keyCode);
        if (!(action == Canvas.DOWN | keyCode == '8')) {
            if (!(action == Canvas.UP | keyCode == '2')) {
                // Dropping other keys keeps a held back or search key from closing the editor or
                // jumping between matches repeatedly.
                if (!(action == Canvas.LEFT | keyCode == '4' || action == Canvas.RIGHT | keyCode == '6')) {
                    return;
                }
            }
        }

        this.keyPressed(keyCode);
    }

    private void computeLineOffsets() throws OperationException {
        // Runs on the loader thread, and the loop ends when findLineEnd reports the end of the
        // text or another loader takes over. A text that needs more lines than lineOffsets holds
        // throws on the array write, which arrives here as the truncation error with the lines so
        // far kept.
        this.lineCount = 0;
        int pos = 0;
        try {
            int batch = 0;
            int count = 0;
            // Empty text leaves lineCount at 0, since findLineEnd reads the first character
            // unconditionally.
            if (this.text.length() != 0) {
                while (this.loader == Thread.currentThread()) {
                    this.lineOffsets[this.lineCount] = pos;
                    ++this.lineCount;
                    pos = this.findLineEnd(pos);
                    ++batch;
                    // Once paint has given up on an incomplete page, it repaints as soon as that
                    // page's last line exists, and yielding lets the painter run.
                    if (this.loadPending && this.bottomLine <= this.lineCount - 1) {
                        this.loadPending = false;
                        this.repaint();
                        Thread.yield();
                    }
                    // Every 50 lines the thread sleeps 1 ms, and every third such batch, that is
                    // every 150 lines, it repaints so the view and scroll bar fill in during a
                    // long load.
                    if (batch >= 50) {
                        ++count;
                        if (count >= 3) {
                            count = 0;
                            this.repaint();
                        }
                        batch = 0;
                        Thread.sleep(1L);
                    }
                    if (pos == -1) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new OperationException("File is too long: truncated");
        }
    }

    // Returns the start of the next display line, wrapping at spaces where possible, or -1 at the end of the text
    private int findLineEnd(int start) {
        // The usable width is the view width less 5 pixels, e.g. a 176-pixel view allows 171.
        int maxWidth = this.viewWidth - 4 - 1;
        boolean done = false;
        int i = start;
        // lastSpace equal to start means no space has been seen on this line yet.
        int lastSpace = start;
        int width = 0;
        char ch = this.text.charAt(i);

        while (!done) {
            // A line break ends the line and belongs to it; paint stops drawing when it reaches
            // one.
            if (ch == '\r') {
                done = true;
                ++i;
                // A CR followed by LF is consumed as a single break.
                if (i < this.text.length() && (ch = this.text.charAt(i)) == '\n') {
                    ++i;
                }
            } else if (ch == '\n') {
                done = true;
                ++i;
            } else {
                width += this.font.charWidth(ch);
                if (width > maxWidth) {
                    // With a space seen after the line start, the line breaks just after that
                    // space; otherwise it breaks right before the character that overflowed,
                    // splitting the word.
                    if (lastSpace != start && lastSpace != i) {
                        i = lastSpace + 1;
                    }

                    done = true;
                } else {
                    ++i;
                    if (i > this.text.length() - 1) {
                        done = true;
                    } else {
                        ch = this.text.charAt(i);
                        if (ch == ' ') {
                            lastSpace = i;
                        }
                    }
                }
            }
        }

        // Returning -1 when the text is used up means a text ending in a newline gets no empty
        // last line.
        return i > this.text.length() - 1 ? -1 : i;
    }

    public final void paint(Graphics graphics) {
        boolean sizeChanged = false;
        int originX = graphics.getClipX();
        int originY = graphics.getClipY();
        // The clip rectangle defines the view; its width feeds the next layout, and a height
        // change resizes the scroll bar.
        this.viewWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (this.viewHeight != clipHeight) {
            this.viewHeight = clipHeight;
            sizeChanged = true;
        }

        // The background is cleared even when there is no text or the page is still waiting for
        // lines.
        graphics.setColor(this.settings.backgroundColor);
        graphics.fillRect(originX, originY, this.viewWidth, this.viewHeight);
        graphics.setFont(this.font);
        graphics.setColor(this.settings.textColor);
        if (this.text == null) {
            return;
        }

        if (this.text.length() == 0) {
            return;
        }

        int currentY = originY + 1;
        int currentX = originX;
        this.linesPerPage = (this.viewHeight - 2) / this.lineHeight;
        int lineNumber = 0;
        int drawY = currentY;
        this.bottomLine = this.topLine + this.linesPerPage - 1;
        // While loading, a page that reaches past the laid-out lines is left blank, e.g. topLine 0
        // with 14 lines per page and only 5 lines laid out. Once loaded, the page simply ends at
        // the last line.
        if (this.bottomLine > this.lineCount - 1) {
            if (!this.loaded) {
                this.loadPending = true;
                return;
            }
            this.bottomLine = this.lineCount - 1;
        }

        for (lineNumber = this.topLine; lineNumber <= this.bottomLine; ++lineNumber) {
            int drawX = currentX;
            int lineStart = this.lineOffsets[lineNumber];
            int lineEnd = (lineNumber + 1 >= this.lineCount ? this.text.length() : this.lineOffsets[lineNumber + 1]) - 1;

            for (int charPos = lineStart; charPos <= lineEnd; ++charPos) {
                char ch = this.text.charAt(charPos);
                if (ch == '\r' || ch == '\n') {
                    break;
                }

                boolean highlighted = false;
                // A highlighted character is drawn inverted: its cell is filled in the text
                // colour, the character drawn in the background colour, then the text colour
                // restored.
                if (this.matchEnd != -1 && charPos >= this.matchStart && charPos <= this.matchEnd) {
                    highlighted = true;
                    graphics.fillRect(drawX, drawY, this.font.charWidth(ch), this.lineHeight);
                    graphics.setColor(this.settings.backgroundColor);
                }

                graphics.drawChar(ch, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                if (highlighted) {
                    graphics.setColor(this.settings.textColor);
                }

                drawX += this.font.charWidth(ch);
            }

            drawY += this.lineHeight;
        }

        // The scroll bar appears only when the text is longer than one page; its range covers line
        // indices, and its visible part spans topLine to bottomLine.
        if (this.linesPerPage < this.lineCount) {
            if (sizeChanged) {
                this.getScrollBar().height = this.viewHeight;
            }

            this.getScrollBar().setRange(0, this.lineCount - 1);
            this.getScrollBar().setVisibleRange(this.topLine, this.bottomLine);
            this.getScrollBar().draw(graphics, this.viewWidth - 4, originY);
        }
    }
}
