package elnenor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.FileBrowserModel;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, and works it as a user would:
 * keys on the canvas, commands on forms and alerts.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			CLEAR = -8;

	public static ElneNor app;
	public static File home;

	/** A new phone with empty file roots and record stores, started past the About text. */
	public static void fresh() throws Exception {
		// The old MIDlet must end first, or start() could see it as the new one.
		if (app != null && MIDletBridge.getMIDletContext(app) != null) {
			app.exitMIDlet();
			waitFor("the last MIDlet to end", () -> MIDletBridge.getMIDletContext(app) == null);
		}
		// The emulator keeps its record stores under the first home of the JVM, so one home serves all.
		if (home == null) home = Files.createTempDirectory("phone").toFile();
		delete(new File(home, ".microemulator"));
		// A new phone starts a new VM, with the static fields as they are at class load.
		unnamed.ConnectionSettings.defaultConnectionMode = 1;
		new File(home, ".microemulator/filesystem/c").mkdirs();
		new File(home, ".microemulator/filesystem/e").mkdirs();
		start();
		message();
		ok();
		// The About message has to be answered before the canvas and the local roots appear.
		waitFor("the local roots", () -> current() instanceof unnamed.MainCanvas && items(0) != null);
	}

	/** Starts the MIDlet on the current home, as the README's command does. */
	public static void start() {
		start(true);
	}

	/** Starts the MIDlet on the current home, with or without MicroEmulator's JSR-75. */
	public static void start(boolean fileApi) {
		// Set before every start, because the emulator finds its folders from user.home.
		System.setProperty("user.home", home.getPath());
		ElneNor before = app;
		// The encoding list that the jar's manifest carries.
		File jad = new File(home, "ElneNor.jad");
		try {
			Files.write(jad.toPath(), "MobyEncodingDefault: UTF-8#ISO-8859-1\n".getBytes());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// "--rms file" keeps record stores on disk under home, so they survive exit and start. The
		// system class loader lets the cast to ElneNor and the reflective reads see the same
		// classes as the tests.
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "file", "--appclassloader", "system"));
		if (fileApi) args.addAll(java.util.Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
		args.addAll(java.util.Arrays.asList("elnenor.ElneNor", "--propertiesjad", jad.getPath()));
		Headless.main(args.toArray(new String[0]));
		// Waits for a MIDlet other than the previous one, which may still be registered briefly.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before);
		app = (ElneNor) MIDletBridge.getCurrentMIDlet();
		waitFor("its first screen", () -> current() != null);
	}

	public static void delete(File file) {
		// Recursive. A missing file has no children and its delete does nothing.
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	public static File file(String path) {
		return new File(home, ".microemulator/filesystem/" + path);
	}

	public static File write(String path, String text) throws java.io.IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	public static String read(String path) {
		return read(file(path));
	}

	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static FileBrowserModel controller() {
		return (FileBrowserModel) get(app, "controller");
	}

	public static int tab() {
		return ((unnamed.TabView) get(app, "fileSystemPanel")).selected;
	}

	public static FileSystemPanel pane(int pane) {
		return ((FileSystemPanel[]) get(app, "fileSystemPanels"))[pane];
	}

	public static FtpItem[] items(int pane) {
		return pane(pane).items;
	}

	/** The names listed in a pane, the current folder first, then the others sorted. */
	public static String names(int pane) {
		FtpItem[] items = items(pane);
		if (items == null) return null;
		// Expects at least the current-folder entry. An empty array would fail here.
		String[] rest = new String[items.length - 1];
		for (int i = 1; i < items.length; i++) rest[i - 1] = items[i].name;
		java.util.Arrays.sort(rest);
		return items[0].name + (rest.length == 0 ? "" : "," + String.join(",", rest));
	}

	public static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	public static void key(int... keys) {
		for (int key : keys) {
			// Keys go to the progress dialog while it shows, as on the phone: wait until it hides.
			waitFor("the canvas", () -> current() instanceof unnamed.MainCanvas && !((unnamed.MainCanvas) current()).dialog.shown);
			// Through the emulator's event queue, as a pressed key goes, so that it never races a paint.
			java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
			Display display = Display.getDisplay(app);
			MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(key);
			display.callSerially(handled::countDown);
			// Also stops once the MIDlet has ended, since a key such as Exit's FIRE never gets its
			// marker run.
			waitFor("the key to be handled", () -> handled.getCount() == 0 || MIDletBridge.getMIDletContext(app) == null);
		}
	}

	/** Picks a menu entry by its position at each level, with the soft key, DOWN, RIGHT and FIRE. */
	public static void menu(int... path) {
		// For example, menu(1, 4) is the soft key, DOWN once, RIGHT into the submenu, then DOWN
		// four times and FIRE.
		key(SOFT_LEFT);
		for (int level = 0; level < path.length; level++) {
			for (int i = 0; i < path[level]; i++) key(DOWN);
			key(level < path.length - 1 ? RIGHT : FIRE);
		}
	}

	/** Moves the selection of the current pane onto the named item. */
	public static void select(String name) {
		int pane = tab();
		// Stops after one pass over the items, so a missing name fails the assert instead of
		// cycling forever.
		for (int i = 0; i < items(pane).length && !pane(pane).getSelectedItem().name.equals(name); i++) key(DOWN);
		assertTrue(name + " in " + names(pane), pane(pane).getSelectedItem().name.equals(name));
	}

	/** Opens a folder of the current pane and waits for its listing. */
	public static void open(String folder) {
		int pane = tab();
		select(folder);
		FtpItem[] before = items(pane);
		key(FIRE);
		waitFor("folder " + folder, () -> items(pane) != before);
		idle();
	}

	/** Actions -> Refresh.. on the current pane, waiting for the new listing. */
	public static void refresh() {
		int pane = tab();
		FtpItem[] before = items(pane);
		menu(1, 4);
		waitFor("the new listing", () -> items(pane) != before);
		idle();
	}

	/** Exit.., waiting for the MIDlet to end. */
	public static void exit() {
		menu(8);
		waitFor("the end", () -> MIDletBridge.getMIDletContext(app) == null);
	}

	public static void ok() {
		command(app.get_okCommand1());
	}

	public static void back() {
		command(app.get_backCommand1());
	}

	private static void command(javax.microedition.lcdui.Command command) {
		// A prompt is answered as soon as it shows, also before the program waits on it.
		waitFor("a form", () -> !(current() instanceof Canvas));
		app.commandAction(command, current());
	}

	/** Answers the text box that the program waits on. */
	public static void type(String text) {
		waitFor("a text box", () -> current() instanceof TextBox);
		((TextBox) current()).setString(text);
		ok();
	}

	/** Answers the editor's Edit.. box and waits until the program has shown the edited text. */
	public static void edit(String text) {
		waitFor("the edit box", () -> current() instanceof TextBox
				&& ((Thread) get(app, "waitingThread")).getState() == Thread.State.WAITING);
		Thread editing = (Thread) get(app, "waitingThread");
		type(text);
		waitFor("the edit to show", () -> editing.getState() == Thread.State.TERMINATED);
	}

	/** Answers the password form, twice when it asks to repeat. */
	public static void password(String first, String repeat) {
		// The title check matches both the encrypt and the decrypt form.
		waitFor("the password form", () -> current() instanceof Form && ((Form) current()).getTitle().endsWith("crypt"));
		Form form = (Form) current();
		((TextField) form.get(0)).setString(first);
		// Only the encrypt form has a repeat field. Decrypt calls pass null.
		if (form.size() > 1) ((TextField) form.get(1)).setString(repeat);
		ok();
	}

	/** The text of the alert or info form shown now, waited for. */
	public static String message() {
		waitFor("a message", () -> current() instanceof Alert || current() instanceof Form
				&& ((Form) current()).get(0) instanceof StringItem && !"Unregistered".equals(current().getTitle()));
		Displayable shown = current();
		return shown instanceof Alert ? ((Alert) shown).getString() : ((StringItem) ((Form) shown).get(0)).getText();
	}

	private static String shown() {
		Displayable d = current();
		return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle()
				+ (d instanceof Alert ? ": " + ((Alert) d).getString() : "") + (app == null ? "" : " panes " + names(0) + " | " + names(1));
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier done) {
		// Each wait gives up after 40 seconds, and the error reports what is showing.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			try {
				// An exception while the program changes state counts as not done yet.
				if (done.getAsBoolean()) break;
			} catch (RuntimeException notYet) {
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what + "; showing " + shown());
			// Looked at often, so that a prompt is answered the moment it shows.
			pause(1);
		}
	}

	/** Waits for the program's queued task to finish. */
	public static void idle() {
		// No current job means the queued task, and any file work it started, has finished.
		waitFor("the task queue", () -> ((unnamed.TransferQueue) get(controller(), "taskQueue")).currentJob == null);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The file connections that the program holds open now. */
	public static int openFiles() {
		return ((java.util.List<?>) get(org.microemu.microedition.ImplFactory.getCGFImplementation("file:///"), "openConnection")).size();
	}

	public static Object get(Object owner, String name) {
		try {
			// Finds only fields declared on the object's own class, not on its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
