/*
 * Tests gzip packing and password encryption of files in the c root of a fresh phone that holds a
 * text file, a 100000-byte random binary and an empty folder. Each test marks or selects items,
 * picks menu entries by position and answers the prompts. It then waits on the files on disk and
 * compares their bytes with what was written. The packed output is also decoded by the system gzip
 * tool, and one encrypted file is reopened, edited and saved through the text editor.
 */
package elnenor;

import static elnenor.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class PackProtectTest {
	byte[] binary = new byte[100000];

	@Before
	public void phone() throws Exception {
		fresh();
		// The fixed seed gives the same bytes on every run; JUnit builds a new instance per test,
		// so each test fills its own array.
		new Random(3).nextBytes(binary);
		write("c/a.txt", "some text to pack and protect\n");
		Files.write(file("c/b.bin").toPath(), binary);
		file("c/dir").mkdirs();
		open("c/");
	}

	/**
	 * Fails with the whole listing in the message when the name is absent.
	 */
	static FtpItem item(String name) {
		for (FtpItem item : items(0)) if (item.name.equals(name)) return item;
		throw new AssertionError(name + " in " + names(0));
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(file(path).toPath());
	}

	@Test
	public void gzipPacksInPlaceAndGunzipRestores() throws Exception {
		// Marks all, then gzips in place: each file is replaced by its .gz.
		menu(2, 4);
		menu(4, 0);
		waitFor("both packed", () -> !file("c/a.txt").exists() && !file("c/b.bin").exists());
		idle();
		assertEquals("/c/,a.txt.gz,b.bin.gz,dir/", names(0));
		assertTrue(item("b.bin.gz").hasFlag((byte) 4));
		Process gunzip = new ProcessBuilder("gzip", "-dc", file("c/b.bin.gz").getPath()).start();
		// One byte longer than expected, so extra output from gzip would show up as a read count
		// above binary.length.
		byte[] unpacked = new byte[binary.length + 1];
		int read = 0;
		// Stops when read returns -1 at the end of the stream, or 0 once the buffer is full.
		for (int n; (n = gunzip.getInputStream().read(unpacked, read, unpacked.length - read)) > 0;) read += n;
		assertEquals(0, gunzip.waitFor());
		assertEquals(binary.length, read);
		assertArrayEquals(binary, java.util.Arrays.copyOf(unpacked, read));
		select("b.bin.gz");
		menu(4, 1);
		waitFor("unpacked", () -> file("c/b.bin").exists() && !file("c/b.bin.gz").exists());
		idle();
		assertArrayEquals(binary, bytes("c/b.bin"));
	}

	@Test
	public void packRefusesPlainFilesForGunzipAndFolders() throws Exception {
		select("a.txt");
		menu(4, 1);
		assertEquals("Not a zipped file.", message());
		ok();
		idle();
		assertEquals("some text to pack and protect\n", read("c/a.txt"));
		select("dir/");
		menu(4, 0);
		assertEquals("Operation can not be performed on a directory", message());
		ok();
	}

	@Test
	public void encryptsWithAPasswordAndDecryptsBack() throws Exception {
		menu(2, 4);
		menu(3, 0);
		// Mismatched passwords are refused before any file is touched.
		password("pw1", "pw2");
		assertEquals("Passwords do not match", message());
		ok();
		menu(3, 0);
		password("secret", "secret");
		waitFor("both encrypted", () -> file("c/b.bin.enc").exists() && !file("c/b.bin").exists() && !file("c/a.txt").exists());
		idle();
		assertTrue(item("a.txt.enc").hasFlag((byte) 3));
		byte[] encrypted = bytes("c/b.bin.enc");
		// ISO-8859-1 maps every byte to one char, so the encrypted bytes can be searched for the
		// plain text.
		assertFalse(new String(bytes("c/a.txt.enc"), "ISO-8859-1").contains("some text"));
		select("b.bin.enc");
		menu(3, 1);
		// A wrong password must leave the encrypted file byte-for-byte unchanged and create no
		// plain file.
		password("wrong", null);
		assertTrue(message().length() > 0);
		ok();
		idle();
		assertArrayEquals(encrypted, bytes("c/b.bin.enc"));
		assertFalse(file("c/b.bin").exists());
		select("b.bin.enc");
		menu(3, 1);
		password("secret", null);
		waitFor("decrypted", () -> file("c/b.bin").exists() && !file("c/b.bin.enc").exists());
		idle();
		assertArrayEquals(binary, bytes("c/b.bin"));
		select("dir/");
		menu(3, 0);
		assertEquals("Operation can not be performed on a directory", message());
		ok();
	}

	@Test
	public void editorSavesAsEncryptedAndSavesAnEncryptedFileBackEncrypted() throws Exception {
		EditorTest.openText("a.txt");
		menu(3);
		// Save-as with a name and a password writes the encrypted b.txt.enc.
		type("b.txt");
		password("other", "other");
		waitFor("the encrypted save", () -> file("c/b.txt.enc").exists());
		idle();
		menu(EditorTest.CLOSE);
		EditorTest.closed();
		refresh();
		select("b.txt.enc");
		menu(5, 0);
		password("other", null);
		waitFor("the editor", () -> current() == get(app, "textEditorMenu"));
		idle();
		assertEquals("some text to pack and protect\n", EditorTest.text());
		menu(EditorTest.EDIT);
		edit("edited secret");
		menu(EditorTest.SAVE);
		// Saving an encrypted file first keeps a .BAK; the next assertion then proves no plain
		// b.txt was written.
		waitFor("the save", () -> file("c/b.txt.enc.BAK").exists() && (file("c/b.txt.enc").exists() || file("c/b.txt").exists()));
		idle();
		assertFalse(file("c/b.txt").exists());
		menu(EditorTest.CLOSE);
		EditorTest.closed();
		refresh();
		select("b.txt.enc");
		menu(3, 1);
		password("other", null);
		waitFor("decrypted", () -> file("c/b.txt").exists());
		idle();
		assertEquals("edited secret", read("c/b.txt"));
	}

	@Test
	public void aFailingItemKeepsTheOneFinishedBeforeIt() throws Exception {
		java.io.ByteArrayOutputStream gzip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gzip)) {
			out.write("unpacked".getBytes());
		}
		file("c/mix").mkdirs();
		// Marked items go in the folder's order: the gzip file needs a name listed before the plain one.
		String packed = null, plain = null;
		// Tries numbered pairs until the gz name is listed first. For n=0 it writes g0.txt.gz then
		// p0.txt; for n=1 it writes p1.txt first. A pair listed in the wrong order is deleted and
		// the next n is tried.
		for (int n = 0; packed == null; n++) {
			String[] pair = { "g" + n + ".txt.gz", "p" + n + ".txt" };
			for (int i = 0; i < 2; i++) {
				String name = pair[(n + i) % 2];
				Files.write(file("c/mix/" + name).toPath(), name.endsWith(".gz") ? gzip.toByteArray() : "plain".getBytes());
			}
			java.util.List<String> order = java.util.Arrays.asList(file("c/mix").list());
			if (order.indexOf(pair[0]) < order.indexOf(pair[1])) {
				packed = pair[0];
				plain = pair[1];
			} else for (String name : pair) file("c/mix/" + name).delete();
		}
		refresh();
		open("mix/");
		menu(2, 4);
		// Gunzip over both marked items unpacks the gz one, then stops at the plain one; the
		// finished result must stay and the plain file must be left untouched.
		menu(4, 1);
		assertEquals("Not a zipped file.", message());
		ok();
		idle();
		assertEquals("unpacked", read("c/mix/" + packed.replace(".gz", "")));
		assertEquals("plain", read("c/mix/" + plain));
	}
}
