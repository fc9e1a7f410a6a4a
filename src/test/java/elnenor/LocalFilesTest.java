/*
 * Drives the file manager's local panes as a user would, on a fresh emulated phone whose c root
 * holds docs with two small text files and an empty sub folder. Each test presses keys and picks
 * menu entries by position. It then waits until a pane's items array is replaced or a file on disk
 * changes, and calls idle so the next step starts with no task running. Checks cover both the
 * listing a pane shows and the real files under the emulator's file system, including the
 * open-connection count before and after some actions.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import unnamed.MainCanvas;

public class LocalFilesTest {
	/**
	 * Runs before every test, so each one starts from newly written files and empty record stores.
	 */
	@Before
	public void phone() throws Exception {
		fresh();
		write("c/docs/a.txt", "alpha");
		write("c/docs/b.txt", "beta");
		file("c/docs/sub").mkdirs();
	}

	/**
	 * A new listing replaces the items array instead of changing it in place, so comparing by
	 * identity with the old array detects the connect.
	 */
	private static void connectLocal(int pane) {
		FtpItem[] before = items(pane);
		menu(0, 0);
		waitFor("the local pane", () -> items(pane) != null && items(pane) != before);
		idle();
	}

	/**
	 * Checks the real file's owner-read bit. An IOException is rethrown unchecked, which waitFor
	 * treats as "not yet" and retries until it times out.
	 */
	private static boolean readable(String path) {
		try {
			return java.nio.file.Files.getPosixFilePermissions(file(path).toPath())
					.contains(java.nio.file.attribute.PosixFilePermission.OWNER_READ);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void browsesDownAndUpEachPaneInItsOwnPlace() throws Exception {
		open("c/");
		open("docs/");
		// names puts the current folder first and sorts the rest, so "/c/docs/" leads.
		assertEquals("/c/docs/,a.txt,b.txt,sub/", names(0));
		FtpItem[] docs = items(0);
		menu(1, 0);
		waitFor("the parent", () -> items(0) != docs);
		idle();
		assertEquals("/c/,docs/", names(0));
		FtpItem[] c = items(0);
		key('1');
		waitFor("the roots", () -> items(0) != c);
		idle();
		// At the roots the first entry has an empty name, hence the leading comma.
		assertEquals(",c/,e/", names(0));
		key(RIGHT);
		// The second pane has no connection yet. After it opens e, the first pane must still list
		// the roots.
		connectLocal(1);
		open("e/");
		assertEquals("/e/", names(1));
		assertEquals(",c/,e/", names(0));
	}

	@Test
	public void marksWithFireAndSelectsAll() throws Exception {
		open("c/");
		open("docs/");
		select("a.txt");
		key(FIRE);
		assertTrue(pane(0).getSelectedItem().marked);
		assertEquals(1, pane(0).getMarkedItems().length);
		// Mark-all leaves two marked items in a listing of two files and one folder.
		menu(2, 4);
		assertEquals(2, pane(0).getMarkedItems().length);
		menu(2, 5);
		// With every mark cleared, getMarkedItems falls back to the selected item even though its
		// marked flag is false.
		assertEquals("the selected one alone", 1, pane(0).getMarkedItems().length);
		assertFalse(pane(0).getSelectedItem().marked);
	}

	@Test
	public void holdingDownMovesOnARowAtEachRepeat() throws Exception {
		open("c/");
		open("docs/");
		// Right after a folder opens, the selection is at index 1, the first entry after the
		// folder's own row.
		assertSame(items(0)[1], pane(0).getSelectedItem());
		((MainCanvas) current()).keyRepeated(DOWN);
		assertSame(items(0)[2], pane(0).getSelectedItem());
		((MainCanvas) current()).keyRepeated(DOWN);
		assertSame(items(0)[3], pane(0).getSelectedItem());
	}

	@Test
	public void deletesAfterAskingOneOrSeveral() throws Exception {
		open("c/");
		open("docs/");
		select("a.txt");
		menu(1, 1);
		assertEquals("Delete File: a.txt", message());
		// Answering Back to the confirmation must leave the file in place.
		back();
		idle();
		assertTrue(file("c/docs/a.txt").exists());
		menu(1, 1);
		message();
		ok();
		waitFor("the delete", () -> !file("c/docs/a.txt").exists());
		idle();
		// c.txt is written behind the program's back, so refresh is needed before mark-all can
		// include it; b.txt and c.txt then make the "2 selected files".
		write("c/docs/c.txt", "gamma");
		refresh();
		menu(2, 4);
		key(CLEAR);
		assertEquals("Deleting 2 selected files", message());
		ok();
		waitFor("both deleted", () -> !file("c/docs/b.txt").exists() && !file("c/docs/c.txt").exists());
		idle();
		assertEquals("/c/docs/,sub/", names(0));
	}

	@Test
	public void itemActionsInAnEmptyFolderDoNothing() throws Exception {
		open("c/");
		open("docs/");
		open("sub/");
		// Keys and menu entries that act on an item must not stop the canvas in an empty folder:
		// the later '1' still has to reach it and go up.
		key(CLEAR);
		menu(6);
		menu(2, 0);
		FtpItem[] sub = items(0);
		key('1');
		waitFor("the parent", () -> items(0) != sub);
		idle();
		assertEquals("/c/docs/,a.txt,b.txt,sub/", names(0));
	}

	@Test
	public void renamesCreatesFoldersAndRefreshes() throws Exception {
		open("c/");
		open("docs/");
		select("a.txt");
		menu(1, 2);
		// An empty name must leave the file unchanged.
		type("");
		idle();
		assertTrue(file("c/docs/a.txt").exists());
		menu(1, 2);
		type("renamed.txt");
		waitFor("the rename", () -> file("c/docs/renamed.txt").exists());
		idle();
		assertEquals("alpha", read("c/docs/renamed.txt"));
		// The count taken here is compared after the folder is created, so a connection left open
		// shows as a difference.
		int open = openFiles();
		menu(1, 3);
		type("made");
		waitFor("the folder", () -> file("c/docs/made").isDirectory());
		idle();
		assertTrue(names(0).contains("made/"));
		assertEquals("connections left open", open, openFiles());
		write("c/docs/later.txt", "x");
		refresh();
		assertTrue(names(0).contains("later.txt"));
	}

	@Test
	public void copiesAndPastesWithinAndAcrossPanes() throws Exception {
		open("c/");
		open("docs/");
		select("a.txt");
		menu(2, 0);
		menu(2, 1);
		// Pasting into the same folder adds the Copy_ prefix; pasting into sub keeps the plain
		// name.
		waitFor("a copy beside it", () -> file("c/docs/Copy_a.txt").exists());
		idle();
		assertEquals("alpha", read("c/docs/Copy_a.txt"));
		open("sub/");
		menu(2, 1);
		waitFor("the paste", () -> file("c/docs/sub/a.txt").exists());
		idle();
		assertEquals("alpha", read("c/docs/sub/a.txt"));
		key(RIGHT);
		connectLocal(1);
		open("e/");
		key(LEFT);
		menu(2, 2);
		waitFor("the upload", () -> file("e/a.txt").exists() && names(1).contains("a.txt"));
		idle();
		assertEquals("alpha", read("e/a.txt"));
		// A copy is pasted from its folder also once its pane is back at the roots.
		key(RIGHT);
		// Copies e/a.txt in pane 1, then moves that pane to the roots. Pasting into sub, which
		// already holds a.txt, must still read from e and give Copy_a.txt.
		menu(2, 0);
		FtpItem[] e = items(1);
		key('1');
		waitFor("the roots", () -> items(1) != e);
		idle();
		key(LEFT);
		menu(2, 1);
		waitFor("the paste in the other pane", () -> file("c/docs/sub/Copy_a.txt").exists());
		idle();
		assertEquals("alpha", read("c/docs/sub/Copy_a.txt"));
	}

	@Test
	public void cancelStopsACopyAndRemovesThePartialFile() throws Exception {
		// 60 MiB keeps the copy running long enough to catch its progress dialog part-way.
		byte[] big = new byte[60 * 1024 * 1024];
		java.nio.file.Files.write(file("c/big.bin").toPath(), big);
		key(RIGHT);
		connectLocal(1);
		open("e/");
		key(LEFT);
		open("c/");
		select("big.bin");
		menu(2, 2);
		MainCanvas canvas = (MainCanvas) current();
		waitFor("the progress dialog", () -> canvas.dialog.shown && canvas.dialog.active && file("e/big.bin").exists());
		// Sent straight to the canvas because key() waits for the dialog to hide first.
		canvas.keyPressed('7');
		idle();
		assertFalse(file("e/big.bin").exists());
	}

	@Test
	public void homeDirOpensOnConnectAndAfterARestartDisconnectEmpties() throws Exception {
		open("c/");
		open("docs/");
		menu(2, 3);
		assertTrue(message().endsWith("/c/docs/"));
		ok();
		// The home directory is saved by a task, so the setting is polled.
		waitFor("the saved home dir", () -> "/c/docs/".equals(controller().settings.homeDirectory.value));
		menu(0, 2);
		waitFor("the empty pane", () -> items(0) == null);
		idle();
		assertEquals("No Conn", pane(0).title);
		connectLocal(0);
		assertEquals("/c/docs/,a.txt,b.txt,sub/", names(0));
		// Restarts on the same home without fresh, so the record stores keep the saved folder; the
		// About message is answered again before the pane opens it.
		exit();
		start();
		message();
		ok();
		waitFor("the home dir", () -> "/c/docs/,a.txt,b.txt,sub/".equals(names(0)));
	}

	@Test
	public void propertiesShowAndApplyTheFlags() throws Exception {
		open("c/");
		open("docs/");
		select("a.txt");
		menu(6);
		String info = message();
		// Date and free space vary, so only their labels are checked; 5 bytes is the length of
		// "alpha".
		for (String line : new String[] { "Name: a.txt", "Type: File", "Date: ", "Size: 5 Bytes", "Available: " })
			assertTrue(info, info.contains(line));
		ChoiceGroup flags = (ChoiceGroup) ((Form) current()).get(1);
		assertTrue(flags.isSelected(0));
		assertTrue(flags.isSelected(1));
		assertFalse(flags.isSelected(2));
		// Clearing the first flag is expected to remove the owner-read bit on disk.
		flags.setSelectedIndex(0, false);
		int open = openFiles();
		ok();
		waitFor("unreadable", () -> !readable("c/docs/a.txt"));
		idle();
		assertEquals("connections left open", open, openFiles());
		select("sub/");
		menu(6);
		assertTrue(message().contains("Type: Directory"));
		back();
	}
}
