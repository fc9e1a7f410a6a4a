/*
 * Checks the settings form, the trial and registration screens, and the nag screen that interrupts
 * folder changes. It covers values kept across an exit and restart, dropped on Back, and rejected
 * when invalid. It also covers the trial count, an expired trial ending the program, and a failed
 * registration. Each test starts from `fresh()`. The helpers open the settings form through the
 * menu and restart the app, which writes settings out and reads them back.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;


public class SettingsTest {
	@Before
	public void phone() throws Exception {
		fresh();
	}

	static void settingsForm() {
		menu(7, 0);
		waitFor("the settings", () -> current() == app.get_settingsForm());
	}

	static void restart() {
		exit();
		start();
	}

	@Test
	public void settingsAreKeptOnOkAlsoAfterARestartAndDroppedOnBack() throws Exception {
		write("c/.hidden", "h");
		write("c/shown", "s");
		open("c/");
		// Both the hidden dot file and the plain file are listed before the settings change. After
		// boxes 1 and 2 are unchecked, only "shown" remains.
		assertEquals("/c/,.hidden,shown", names(0));
		key('1');
		idle();
		settingsForm();
		ChoiceGroup boxes = app.get_settingsChoiceGroup();
		assertTrue(boxes.isSelected(1) && boxes.isSelected(2));
		boxes.setSelectedIndex(1, false);
		boxes.setSelectedIndex(2, false);
		app.get_anonPwdTextField().setString("me@example.org");
		app.get_cacheTextField().setString("5");
		app.get_connectionModeChoiceGroup().setSelectedIndex(3, true);
		ok();
		waitFor("the settings saved", () -> controller().settings.cacheSize == 5);
		open("c/");
		assertEquals("/c/,shown", names(0));
		menu(0, 1, 0);
		waitFor("the connect form", () -> current() == app.get_connectForm());
		// Connection defaults from the settings, not the form's last values, fill a new connect
		// form. Here that means passive off and mode 3.
		assertFalse("passive default", app.get_advancedChoiceGroup().isSelected(0));
		assertEquals(3, app.get_connModeChoiceGroup().getSelectedIndex());
		back();
		settingsForm();
		app.get_settingsChoiceGroup().setSelectedIndex(0, true);
		ok();
		// Box 0 turns on buffered painting in the main menu.
		assertTrue((Boolean) get(get(app, "mainMenu"), "bufferedPaint"));
		// Landscape turns the keys with the screen: LEFT moves down.
		key(SOFT_LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
		waitFor("the end", () -> MIDletBridge.getMIDletContext(app) == null);
		start();
		assertTrue("the trial goes on", message().contains("Days left: 20"));
		ok();
		assertTrue((Boolean) get(get(app, "mainMenu"), "bufferedPaint"));
		// With landscape still on, the final DOWN lands on Settings instead of Exit.
		key(SOFT_LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, FIRE);
		waitFor("the settings", () -> current() == app.get_settingsForm());
		assertTrue(app.get_settingsChoiceGroup().isSelected(0));
		assertFalse(app.get_settingsChoiceGroup().isSelected(1) || app.get_settingsChoiceGroup().isSelected(2));
		assertEquals("me@example.org", app.get_anonPwdTextField().getString());
		assertEquals("5", app.get_cacheTextField().getString());
		assertEquals(3, app.get_connectionModeChoiceGroup().getSelectedIndex());
		app.get_anonPwdTextField().setString("dropped");
		back();
		// Back discards the edited anonymous password, and the stored one stays.
		assertEquals("me@example.org", controller().settings.anonymousPassword);
		key(SOFT_LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, FIRE);
		waitFor("the settings", () -> current() == app.get_settingsForm());
		app.get_cacheTextField().setString("");
		ok();
		// An empty cache size is refused with an alert, not stored.
		assertEquals("Not an allowed number", message());
		ok();
	}

	@Test
	public void helpAboutAndAFailedRegistration() throws Exception {
		menu(7, 2);
		String help = message();
		assertTrue(help, help.contains("Encrypt") && help.contains("GZip") && help.contains("Find"));
		ok();
		menu(7, 3);
		String about = message();
		assertTrue(about, about.contains("Ver 3.0") && about.contains("Unregistered version") && about.contains("Days left: 20"));
		ok();
		menu(7, 1);
		type("123456789");
		assertEquals("Registration failed.\nInvalid registration key.", message());
		ok();
		// A failed registration leaves `resumeOffset` at -1.
		assertEquals(-1L, controller().settings.resumeOffset);
		restart();
		assertTrue(message().contains("Unregistered version"));
	}

	@Test
	public void anExpiredTrialAsksForAKeyAndBackEndsTheProgram() throws Exception {
		// Moves the trial start back 21 days (86400000 ms per day). The startup alert must then
		// show zero days left.
		controller().settings.timestamp = System.currentTimeMillis() - 21 * 86400000L;
		restart();
		assertTrue(message().contains("Days left: 0"));
		ok();
		waitFor("the registration prompt", () -> current() instanceof javax.microedition.lcdui.TextBox);
		assertEquals("Registration code", current().getTitle());
		// Cancelling the registration prompt on an expired trial reports a failure and then ends
		// the program.
		back();
		assertTrue(message().startsWith("Registration failed."));
		ok();
		waitFor("the end", () -> MIDletBridge.getMIDletContext(app) == null);
	}

	@Test
	public void everyFifthChangeOfFolderShowsTheNagScreen() throws Exception {
		file("c/d").mkdirs();
		open("c/");
		// Opening "c/", opening "d/", going up, opening "d/" again and going up again makes five
		// folder changes. The last one shows the nag screen.
		open("d/");
		key('1');
		idle();
		open("d/");
		long start = System.currentTimeMillis();
		key('1');
		waitFor("the nag screen", () -> "Unregistered".equals(current().getTitle()));
		assertTrue(app.get_infoTextStringItem().getText().startsWith("This window will show for 10 seconds."));
		idle();
		// The nag screen holds for at least ten seconds. Afterwards the folder change still
		// completes, back in "/c/".
		assertTrue(System.currentTimeMillis() - start >= 10000);
		assertEquals("/c/,d/", names(0));
	}
}
