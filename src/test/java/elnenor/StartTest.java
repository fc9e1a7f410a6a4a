/*
 * Checks startup, the menu tree and exit. Startup should show the trial about screen and then two
 * panes, with local roots on the left and no connection on the right. The app must refuse to run
 * without the FileConnection API. Exiting must write settings out.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.MainCanvas;

public class StartTest {
	@Test
	public void startsWithTheTrialAboutThenTwoPanes() throws Exception {
		fresh();
		exit();
		// Deletes the folder above the `file` root, so only the "c" and "e" roots created next
		// exist.
		delete(file("").getParentFile());
		file("c/docs").mkdirs();
		file("e").mkdirs();
		start();
		String about = message();
		assertTrue(about, about.contains("Unregistered version"));
		assertTrue(about, about.contains("Days left: 20"));
		ok();
		waitFor("the local roots", () -> ",c/,e/".equals(names(0)) && current() instanceof MainCanvas);
		assertTrue(current() instanceof MainCanvas);
		assertEquals(",c/,e/", names(0));
		assertNull(items(1));
		assertEquals("No Conn", pane(1).title);
		// Tab switching wraps around in both directions with only two panes.
		key(RIGHT);
		assertEquals(1, tab());
		key(RIGHT);
		assertEquals(0, tab());
		key(LEFT);
		assertEquals(1, tab());
		key(LEFT);
		exit();
		// Clearing the FileConnection version property makes the device look as if it lacks
		// JSR-75. Startup must then show the refusal and end the MIDlet.
		org.microemu.app.util.MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
		start(false);
		assertTrue(message().startsWith("This device does not support the FileConnection API JSR-75."));
		ok();
		waitFor("the end", () -> org.microemu.MIDletBridge.getMIDletContext(app) == null);
	}

	@Test
	public void menuTreeOpensMovesAndCancels() throws Exception {
		fresh();
		MainCanvas canvas = (MainCanvas) current();
		key(SOFT_LEFT);
		assertTrue(canvas.selectionMenu.isVisible());
		key('7');
		assertFalse(canvas.selectionMenu.isVisible());
		key(SOFT_LEFT, RIGHT, RIGHT, LEFT);
		assertTrue(canvas.selectionMenu.isVisible());
		key(SOFT_RIGHT);
		assertFalse(canvas.selectionMenu.isVisible());
		// The eighth entry -> Help.. shows the help text: the pick reached the program.
		menu(7, 2);
		assertTrue(message().contains("GZip"));
		ok();
		// '*' toggles the canvas menu on and off.
		key('*');
		assertTrue(canvas.isMenuShown());
		key('*');
		assertFalse(canvas.isMenuShown());
	}

	@Test
	public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
		fresh();
		// Changed only in memory. It can survive the restart only if exit saves the settings.
		controller().settings.anonymousPassword = "me@here";
		exit();
		start();
		ok();
		assertEquals("me@here", controller().settings.anonymousPassword);
	}
}
