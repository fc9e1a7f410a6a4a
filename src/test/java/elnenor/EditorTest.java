/*
 * Drives the text editor through simulated keys and menu choices, then checks it by reading its
 * fields by name: top line, text, match positions and the loaded flag. Before each test a 200-line
 * long.txt and a two-line short.txt are written into c/. The static helpers viewer, top, text,
 * openText and closed wrap the field reads and waits the tests repeat.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.TextViewer;

public class EditorTest {
	/**
	 * Positions of the editor menu commands as menu takes them; FIND and PREFERENCES are followed
	 * by the index of a submenu item.
	 */
	static final int EDIT = 0, SAVE = 1, SAVE_AS = 2, FIND = 4, FULL_SCREEN = 5, PREFERENCES = 6, CLOSE = 7;

	@Before
	public void phone() throws Exception {
		fresh();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 200; i++) lines.append("line ").append(i).append(i == 150 ? " needle" : "").append('\n');
		write("c/long.txt", lines.toString());
		write("c/short.txt", "first\nsecond\n");
		open("c/");
	}

	/** Waits until the editor is closed, its document dropped and the program idle. */
	static void closed() {
		// Waits for both the main canvas and a null textEditor on the controller, so the next step
		// does not start while the document is still held.
		waitFor("the main canvas", () -> current() == get(app, "mainMenu") && get(controller(), "textEditor") == null);
		idle();
	}

	static TextViewer viewer() {
		return (TextViewer) get(app, "textEditor");
	}

	static int top() {
		// topLine is the index of the first line shown, compared after each scroll.
		return (Integer) get(viewer(), "topLine");
	}

	static String text() {
		return get(viewer(), "text").toString();
	}

	/** Opens the selected file with Text Editor -> Open.. and waits until its lines are laid out. */
	static void openText(String name) {
		select(name);
		menu(5, 0);
		// menu(5, 0) is the editor's Open item; loaded is awaited too, so the scrolling checks run
		// on laid-out lines.
		waitFor("the editor", () -> current() == get(app, "textEditorMenu") && (Boolean) get(viewer(), "loaded"));
		idle();
	}

	@Test
	public void opensAndScrollsByLineAndPage() throws Exception {
		select("short.txt");
		// Two FIRE presses on the selected file also reach the editor, besides the Open menu item
		// used by openText.
		key(FIRE, FIRE);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu"));
		assertEquals("short.txt", viewer().title);
		assertEquals("first\nsecond\n", text());
		menu(CLOSE);
		closed();
		openText("long.txt");
		assertEquals("long.txt", viewer().title);
		// Starting at top 0, two DOWN presses give 2 and one UP gives 1.
		key(DOWN, DOWN);
		assertEquals(2, top());
		key(UP);
		assertEquals(1, top());
		int page = (Integer) get(viewer(), "linesPerPage");
		assertTrue(page > 1);
		// RIGHT and LEFT scroll by linesPerPage: from 1, RIGHT gives 1 + page and LEFT returns to
		// 1.
		key(RIGHT);
		assertEquals(1 + page, top());
		key(LEFT);
		assertEquals(1, top());
		viewer().repaint();
		waitFor("the scroll bar", () -> get(viewer(), "scrollBar") != null);
		// The editor's own viewHeight must equal the content height the canvas leaves it.
		assertEquals("the height the editor paints in", get(viewer(), "viewHeight"), ((MainCanvas) current()).getContentHeight());
		menu(CLOSE);
		closed();
		// 110000 newlines make a file over the line limit; opening it reports truncation, and the
		// lines kept are still laid out.
		write("c/lines.txt", new String(new char[110000]).replace('\0', '\n'));
		refresh();
		select("lines.txt");
		menu(5, 0);
		assertEquals("File is too long: truncated", message());
		ok();
		assertTrue("the lines laid out are shown", (Boolean) get(viewer(), "loaded"));
	}

	@Test
	public void editsAndSavesKeepingABackupThenSavesAs() throws Exception {
		openText("short.txt");
		menu(EDIT);
		waitFor("the text box", () -> current() instanceof TextBox);
		assertEquals("first\nsecond\n", ((TextBox) current()).getString());
		// The viewer's text must follow the text box before Save writes it.
		edit("first\nchanged\n");
		assertEquals("first\nchanged\n", text());
		menu(SAVE);
		waitFor("the save", () -> read("c/short.txt").equals("first\nchanged\n"));
		idle();
		// Saving keeps the old content in short.txt.BAK, so after Save As the folder holds
		// long.txt, short.txt, the backup and copy.txt: four files.
		assertEquals("first\nsecond\n", read("c/short.txt.BAK"));
		menu(SAVE_AS);
		waitFor("the name box", () -> current() instanceof TextBox);
		// Backing out of the name box and submitting an empty name must each create nothing, which
		// the four-file count checks.
		back();
		menu(SAVE_AS);
		type("");
		menu(SAVE_AS);
		type("copy.txt");
		waitFor("the new file", () -> file("c/copy.txt").exists() && read("c/copy.txt").equals("first\nchanged\n"));
		idle();
		assertEquals(4, file("c").list().length);
	}

	@Test
	public void findsAMatchForwardAndBackward() throws Exception {
		write("c/long.txt", read("c/long.txt").replace("line 20\n", "line 20 needle\n"));
		openText("long.txt");
		menu(FIND, 0);
		type("needle");
		waitFor("the match", () -> (Integer) get(viewer(), "matchEnd") != -1 && !(Boolean) get(controller(), "searchRunning"));
		int first = (Integer) get(viewer(), "matchStart");
		assertEquals("needle", text().substring(first, first + 6));
		assertEquals(20 - 3, top());
		menu(FIND, 1);
		waitFor("the next match", () -> (Integer) get(viewer(), "matchStart") > first && !(Boolean) get(controller(), "searchRunning"));
		assertEquals(150 - 3, top());
		assertTrue(text().substring((Integer) get(viewer(), "matchStart")).startsWith("needle"));
		menu(FIND, 2);
		waitFor("the previous match", () -> (Integer) get(viewer(), "matchStart") == first);
		assertEquals(20 - 3, top());
	}

	@Test
	public void findsMatchesThatStartInsideAFailedPartialMatch() throws Exception {
		// In "abbb xx aaab abbb", the "aab" tried from index 8 fails at index 10 and the real
		// match starts inside it at 9; "abb" is at 0 and at 13, and searching backward from 0 must
		// find 13.
		write("c/find.txt", "abbb xx aaab abbb\n");
		refresh();
		openText("find.txt");
		menu(FIND, 0);
		type("aab");
		waitFor("the search", () -> !(Boolean) get(controller(), "searchRunning"));
		assertEquals(9, get(viewer(), "matchStart"));
		menu(FIND, 0);
		type("abb");
		waitFor("the search", () -> !(Boolean) get(controller(), "searchRunning"));
		assertEquals(0, get(viewer(), "matchStart"));
		menu(FIND, 2);
		waitFor("the search", () -> !(Boolean) get(controller(), "searchRunning"));
		assertEquals(13, get(viewer(), "matchStart"));
	}

	@Test
	public void viewerKeysFindAgainScrollAndClose() throws Exception {
		openText("long.txt");
		menu(FIND, 0);
		type("line 1");
		waitFor("the match", () -> (Integer) get(viewer(), "matchEnd") != -1 && !(Boolean) get(controller(), "searchRunning"));
		int first = (Integer) get(viewer(), "matchStart");
		key('9');
		waitFor("the next match", () -> (Integer) get(viewer(), "matchStart") > first && !(Boolean) get(controller(), "searchRunning"));
		assertTrue(text().startsWith("line 10", (Integer) get(viewer(), "matchStart")));
		key('3');
		waitFor("the previous match", () -> (Integer) get(viewer(), "matchStart") == first && !(Boolean) get(controller(), "searchRunning"));
		int top = top();
		((MainCanvas) current()).keyRepeated(DOWN);
		assertEquals(top + 1, top());
		// The right soft key closes the unedited document without asking.
		key(SOFT_RIGHT);
		closed();
	}

	@Test
	public void fullScreenPreferencesAndCloseAskingWhenEdited() throws Exception {
		openText("short.txt");
		MainCanvas canvas = (MainCanvas) current();
		boolean shown = canvas.isMenuShown();
		menu(FULL_SCREEN);
		assertEquals(!shown, canvas.isMenuShown());
		// Each PREFERENCES call picks a setting and a value: background 1 is white, text colour 3
		// is 0x191970, and the three further choices give the monospace, bold, large font checked
		// below.
		menu(PREFERENCES, 0, 1);
		assertEquals(0xFFFFFF, controller().settings.backgroundColor);
		menu(PREFERENCES, 1, 3);
		assertEquals(0x191970, controller().settings.textColor);
		menu(PREFERENCES, 2, 2);
		menu(PREFERENCES, 3, 1);
		menu(PREFERENCES, 4, 2);
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) get(viewer(), "font");
		assertEquals(javax.microedition.lcdui.Font.FACE_MONOSPACE, font.getFace());
		assertEquals(javax.microedition.lcdui.Font.STYLE_BOLD, font.getStyle());
		assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, font.getSize());
		// The new font lays the lines out again, so the test waits for loaded before editing.
		waitFor("the new lines", () -> (Boolean) get(viewer(), "loaded"));
		menu(EDIT);
		edit("edited");
		menu(CLOSE);
		// Closing edited text asks first; back keeps the editor open, and confirming with ok
		// closes it unsaved, so the file keeps its old content.
		assertEquals("Text has been edited. Close anyway?", message());
		back();
		assertTrue((Boolean) get(app, "textEditorActive"));
		menu(CLOSE);
		message();
		ok();
		closed();
		assertEquals("first\nsecond\n", read("c/short.txt"));
		// A font picked while a long text is still laid out starts the layout anew.
		write("c/many.txt", new String(new char[50000]).replace("\0", "x\n"));
		refresh();
		select("many.txt");
		menu(5, 0);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu"));
		menu(PREFERENCES, 4, 0);
		waitFor("the new lines", () -> (Boolean) get(viewer(), "loaded"));
		// 50000 repeats of "x\n" must give 50000 lines once the restarted layout ends.
		assertEquals(50000, get(viewer(), "lineCount"));
	}

	@Test
	public void newFilesSaveIntoThePaneAndErrorsAreTold() throws Exception {
		// menu(5, 1, n) creates a new document from template n: 1 begins with "<html>", 0 is
		// titled new_file.txt; Save As writes it into c/.
		menu(5, 1, 1);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu"));
		assertTrue(text().startsWith("<html>"));
		menu(SAVE_AS);
		type("page.html");
		waitFor("the page", () -> file("c/page.html").exists() && read("c/page.html").startsWith("<html>"));
		idle();
		menu(CLOSE);
		closed();
		menu(5, 1, 0);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu") && viewer().title.equals("new_file.txt"));
		menu(EDIT);
		edit("new text");
		menu(SAVE_AS);
		type("new.txt");
		waitFor("the new file", () -> file("c/new.txt").exists() && read("c/new.txt").equals("new text"));
		idle();
		menu(CLOSE);
		closed();
		write("c/sub/x.txt", "x");
		refresh();
		select("sub/");
		menu(5, 0);
		// Opening a directory is refused; after RIGHT, creating a new file reports that no file
		// system is connected.
		assertEquals("Can not open a directory", message());
		ok();
		key(RIGHT);
		menu(5, 1, 0);
		assertEquals("No file system connected", message());
		ok();
	}

	@Test
	public void editorSettingsSetLandscapeEncodingAndMaxSize() throws Exception {
		menu(5, 2);
		waitFor("the settings", () -> current() == app.get_textEditorSettingForm());
		ChoiceGroup encodings = app.get_encodingChoiceGroup();
		assertEquals("Default", encodings.getString(0));
		assertEquals("UTF-8", encodings.getString(1));
		assertEquals("ISO-8859-1", encodings.getString(2));
		// An empty maximum size is refused, and the form is opened again before valid values are
		// set.
		app.get_maxFileSizeTextField().setString("");
		ok();
		assertEquals("Not an allowed number", message());
		ok();
		menu(5, 2);
		waitFor("the settings", () -> current() == app.get_textEditorSettingForm());
		app.get_textEditChoiceGroup().setSelectedIndex(0, true);
		app.get_encodingChoiceGroup().setSelectedIndex(2, true);
		app.get_maxFileSizeTextField().setString("1");
		ok();
		// The size field counts kilobytes: "1" gives maxFileSize 1024, so the 2048-byte big.txt is
		// refused.
		waitFor("the settings applied", () -> controller().settings.maxFileSize == 1024);
		// 0xE9 is é in ISO-8859-1, the encoding chosen at index 2, so latin.txt must read back as
		// "café".
		java.nio.file.Files.write(file("c/latin.txt").toPath(), new byte[] { 'c', 'a', 'f', (byte) 0xE9 });
		java.nio.file.Files.write(file("c/big.txt").toPath(), new byte[2048]);
		refresh();
		select("big.txt");
		menu(5, 0);
		assertTrue(message().startsWith("File is too large."));
		ok();
		idle();
		openText("latin.txt");
		assertEquals("caf\u00e9", text());
		// The first text edit choice, selected above, must show as bufferedPaint on the canvas.
		assertTrue((Boolean) get(current(), "bufferedPaint"));
	}
}
