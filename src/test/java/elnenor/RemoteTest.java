/*
 * Drives the phone app against a local FTP test server to check connecting, saved connections,
 * remote file operations, copying in both directions, transfer modes, home folders, remote editing
 * and refusals of local-only actions. One server runs for the whole class. Each test starts from a
 * fresh phone and a rebuilt "alice" tree, with pane 1 selected. The helpers `fill`, `connect` and
 * `login` feed the connect form and block until the listing or an error alert appears. Assertions
 * then read pane listings through `names` and `items`, or read files straight from the server
 * root.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteTest {
	/**
	 * Shared by every test in the class. Only the user tree under "alice" is rebuilt per test, so
	 * anything written elsewhere in the root persists between tests.
	 */
	static FtpTestServer ftp;

	@BeforeClass
	public static void server() throws Exception {
		// The tests never fix port numbers; they read them back from `plainPort` and `tlsPort`.
		ftp = new FtpTestServer(0, 0, Files.createTempDirectory("ftp").toFile());
	}

	@AfterClass
	public static void stopServer() {
		ftp.stop();
	}

	@Before
	public void phone() throws Exception {
		fresh();
		// The server outlives each test, so uploads, renames and new folders from an earlier test
		// are wiped here before the expected tree is rewritten.
		delete(new File(ftp.root, "alice"));
		server("alice/readme.txt", "hello remote");
		server("anon/pub.txt", "public");
		new File(ftp.root, "alice/docs").mkdirs();
		new File(ftp.root, "alice/empty").mkdirs();
		server("alice/docs/inner.txt", "inner");
		// Opening "c/" and pressing RIGHT leaves the remote pane (index 1) selected, which the
		// connect helpers and the listing assertions rely on.
		open("c/");
		key(RIGHT);
	}

	static File server(String path, String text) throws Exception {
		File file = new File(ftp.root, path);
		// Creates any missing parent folders, so nested paths such as "alice/docs/inner.txt" can
		// be written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static String serverText(String path) {
		return read(new File(ftp.root, path));
	}

	/** Fills the connect form: options are passive, secure, clear data and server name. */
	static void fill(String name, int port, String password, boolean anonymous, boolean... options) {
		waitFor("the connect form", () -> current() == app.get_connectForm());
		app.get_nameTextField().setString(name);
		app.get_addressText().setString("127.0.0.1");
		app.get_userText().setString("alice");
		app.get_passwordText().setString(password);
		app.get_anonChoice().setSelectedIndex(0, anonymous);
		for (int i = 0; i < 4; i++) app.get_advancedChoiceGroup().setSelectedIndex(i, i < options.length && options[i]);
		app.get_portText().setString(String.valueOf(port));
	}

	/** OK on the connect form, then waits for the listing of the selected pane. */
	static void connect() {
		// The pane is recorded before OK, so the wait checks the pane that was selected when the
		// form was confirmed.
		int pane = tab();
		ok();
		// Also stops on an Alert, so a refused login or an unreachable port returns at once
		// instead of waiting for a listing that never comes.
		waitFor("the connection", () -> items(pane) != null || current() instanceof javax.microedition.lcdui.Alert);
		idle();
	}

	static void login(String name, boolean... options) {
		menu(0, 1, 0);
		// `options[1]` is the secure flag, so a secure login is pointed at the TLS port and any
		// other login at the plain port.
		fill(name, options.length > 1 && options[1] ? ftp.tlsPort : ftp.plainPort, "secret", false, options);
		connect();
	}

	@Test
	public void connectsThroughTheFormAndRefusesABadLogin() throws Exception {
		menu(0, 1, 0);
		waitFor("the connect form", () -> current() == app.get_connectForm());
		// Selecting the secure option swaps the default port from 21 to 990, and clearing it swaps
		// back. These are the standard FTP and implicit-TLS FTPS ports.
		assertEquals("21", app.get_portText().getString());
		app.get_advancedChoiceGroup().setSelectedIndex(1, true);
		app.itemStateChanged(app.get_advancedChoiceGroup());
		assertEquals("990", app.get_portText().getString());
		app.get_advancedChoiceGroup().setSelectedIndex(1, false);
		app.itemStateChanged(app.get_advancedChoiceGroup());
		assertEquals("21", app.get_portText().getString());
		fill("srv", ftp.plainPort, "secret", false, true);
		connect();
		assertEquals("/,docs,empty,readme.txt", names(1));
		assertEquals("srv", pane(1).title);
		// A failed connect empties the pane it was meant for, connected or not.
		menu(0, 1, 0);
		fill("bad", ftp.plainPort, "wrong", false, true);
		connect();
		// 530 is the FTP reply code for a refused login.
		assertTrue(message().contains("530"));
		ok();
		assertNull(items(1));
		assertEquals("No Conn", pane(1).title);
		// Binding and then closing a socket yields a port that was just freed, so the connect
		// should fail without any server answering.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		menu(0, 1, 0);
		fill("closed", closed.getLocalPort(), "secret", false, true);
		connect();
		assertTrue(message().length() > 0);
		ok();
		assertNull(items(1));
	}

	@Test
	public void savedConnectionsAreListedKeptAndDeleted() throws Exception {
		menu(0, 1, 0);
		// Passive and the fourth option (server name) are set. Both must come back after the
		// restart below.
		fill("saved", ftp.plainPort, "secret", false, true, false, false, true);
		app.get_connModeChoiceGroup().setSelectedIndex(2, true);
		app.commandAction(app.get_saveCommand(), app.get_connectForm());
		back();
		// Exiting and starting again proves the saved entry is written out, not only kept in
		// memory. The `message` and `ok` calls that follow dismiss the startup alert.
		exit();
		start();
		message();
		ok();
		key(RIGHT);
		menu(0, 1, 1);
		waitFor("the connect form", () -> current() == app.get_connectForm());
		assertEquals("saved", app.get_nameTextField().getString());
		assertEquals(String.valueOf(ftp.plainPort), app.get_portText().getString());
		assertEquals("secret", app.get_passwordText().getString());
		assertTrue(app.get_advancedChoiceGroup().isSelected(3));
		assertEquals(2, app.get_connModeChoiceGroup().getSelectedIndex());
		connect();
		assertEquals("saved", pane(1).title);
		menu(0, 1, 1);
		app.commandAction(app.get_deleteCommand(), app.get_connectForm());
		// Deleting the only saved entry must leave the settings with none.
		assertEquals(0, controller().settings.entryCount);
	}

	@Test
	public void opensRenamesCreatesDeletesAndShowsProperties() throws Exception {
		login("srv", true);
		open("docs");
		assertEquals("/docs,inner.txt", names(1));
		FtpItem[] docs = items(1);
		// '1' moves up to the parent folder. The wait compares array identity, so it ends as soon
		// as a new listing replaces the "docs" one.
		key('1');
		waitFor("the parent", () -> items(1) != docs);
		idle();
		menu(1, 3);
		type("made");
		waitFor("the folder", () -> new File(ftp.root, "alice/made").isDirectory());
		idle();
		select("readme.txt");
		menu(1, 2);
		type("renamed.txt");
		waitFor("the rename", () -> new File(ftp.root, "alice/renamed.txt").exists());
		idle();
		select("renamed.txt");
		menu(6);
		String info = message();
		// The properties text must carry owner, group and a permission string that begins with
		// read and write.
		assertTrue(info, info.contains("Owner: ") && info.contains("Group: ") && info.contains("Permission: rw"));
		ok();
		menu(1, 1);
		assertEquals("Delete File: renamed.txt", message());
		ok();
		waitFor("the delete", () -> !new File(ftp.root, "alice/renamed.txt").exists());
		idle();
		select("empty");
		menu(1, 1);
		message();
		ok();
		waitFor("the folder delete", () -> !new File(ftp.root, "alice/empty").exists());
		idle();
		server("alice/later.txt", "x");
		// later.txt is written behind the app's back, so only an explicit refresh can show it.
		refresh();
		assertEquals("/,docs,later.txt,made", names(1));
		// A new cache size keeps the listing held, so it is refreshed as before.
		SettingsTest.settingsForm();
		app.get_cacheTextField().setString("5");
		ok();
		server("alice/cached.txt", "x");
		refresh();
		assertEquals("/,cached.txt,docs,later.txt,made", names(1));
	}

	@Test
	public void copiesBothWaysByteForByte() throws Exception {
		// A fixed seed gives the same 200000 bytes on every run. The byte-for-byte comparison then
		// covers every byte value over a long transfer.
		byte[] binary = new byte[200000];
		new Random(7).nextBytes(binary);
		Files.write(file("c/data.bin").toPath(), binary);
		login("srv", true);
		select("readme.txt");
		menu(2, 2);
		// 12 is the length of "hello remote". The length reaching 12 marks the download as
		// complete.
		waitFor("the download", () -> file("c/readme.txt").length() == 12);
		idle();
		assertEquals("hello remote", read("c/readme.txt"));
		key(LEFT);
		refresh();
		select("data.bin");
		// Copying is done with menu 2,0 in the local pane, then pasting with 2,1 after switching
		// to the remote pane.
		menu(2, 0);
		key(RIGHT);
		menu(2, 1);
		waitFor("the upload", () -> new File(ftp.root, "alice/data.bin").length() == binary.length);
		idle();
		assertArrayEquals(binary, Files.readAllBytes(new File(ftp.root, "alice/data.bin").toPath()));
		key(LEFT);
		// The local readme.txt now differs from the server copy, which already exists. Copying it
		// across must therefore ask before overwriting.
		Files.write(file("c/readme.txt").toPath(), "changed".getBytes());
		select("readme.txt");
		menu(2, 2);
		assertTrue(message().startsWith("File already exists, overwrite?"));
		ok();
		waitFor("the overwrite", () -> serverText("alice/readme.txt").equals("changed"));
		idle();
		key(RIGHT);
		select("readme.txt");
		// A copy and paste that both happen in the remote pane must be refused, because FTP has no
		// server-side copy.
		menu(2, 0);
		menu(2, 1);
		assertTrue(message().startsWith("The FTP protocol does not allow server side file copy"));
		ok();
	}

	@Test
	public void listsAndCopiesInEveryMode() throws Exception {
		// Each row is the option list for `login`: plain active; secure passive; secure passive
		// with clear data; secure active with clear data.
		boolean[][] modes = { { false }, { true, true }, { true, true, true }, { false, true, true } };
		for (boolean[] mode : modes) {
			login("mode", mode);
			assertEquals("/,docs,empty,readme.txt", names(1));
			// The local copy from the previous round is removed, so the length wait cannot be
			// satisfied by an old file.
			file("c/readme.txt").delete();
			select("readme.txt");
			menu(2, 2);
			waitFor("the download", () -> file("c/readme.txt").length() == 12);
			idle();
			assertEquals("hello remote", read("c/readme.txt"));
		}
		menu(7, 0);
		waitFor("the settings", () -> current() == app.get_settingsForm());
		app.get_anonPwdTextField().setString("guest@example.org");
		ok();
		menu(0, 1, 0);
		fill("anon", ftp.plainPort, "", true, true);
		connect();
		assertEquals("/,pub.txt", names(1));
		// The anonymous password comes from the settings form. The server must have received it as
		// the most recent password.
		assertEquals("guest@example.org", ftp.passwords.get(ftp.passwords.size() - 1));
	}

	@Test
	public void homeDirOfASavedConnectionOpensNextTime() throws Exception {
		menu(0, 1, 0);
		fill("home", ftp.plainPort, "secret", false, true);
		app.commandAction(app.get_saveCommand(), app.get_connectForm());
		connect();
		open("docs");
		// Menu 2,3 stores the current folder as the home folder of the saved entry. The wait below
		// then reads it back from saved entry 0.
		menu(2, 3);
		assertTrue(message().endsWith("/docs"));
		ok();
		waitFor("the home dir", () -> "/docs".equals(controller().settings.getEntry(0).value));
		menu(0, 2);
		waitFor("the disconnect", () -> items(1) == null);
		idle();
		menu(0, 1, 1);
		connect();
		assertEquals("/docs,inner.txt", names(1));
	}

	@Test
	public void opensARemoteTextAndSavesItBack() throws Exception {
		login("srv", true);
		select("readme.txt");
		menu(5, 0);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu"));
		idle();
		// The editor's private fields are read by reflection to confirm it holds the downloaded
		// text.
		assertEquals("hello remote", get(get(app, "textEditor"), "text").toString());
		menu(EditorTest.EDIT);
		edit("hello edited");
		menu(EditorTest.SAVE);
		waitFor("the upload", () -> serverText("alice/readme.txt").equals("hello edited"));
		idle();
		// Saving back leaves the previous server content in a ".BAK" file beside the uploaded one.
		assertEquals("hello remote", serverText("alice/readme.txt.BAK"));
	}

	@Test
	public void packAndProtectRefuseARemotePane() throws Exception {
		login("srv", true);
		select("readme.txt");
		menu(4, 0);
		assertEquals("Operation can only be performed on the local file system", message());
		ok();
		menu(3, 0);
		assertEquals("Operation can only be performed on the local file system", message());
		ok();
	}
}
