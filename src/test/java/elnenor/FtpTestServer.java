package elnenor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1: user alice/secret with a writable folder, anonymous login with a
 * read-only one, a plain listener and one with implicit TLS on a self-signed key made at start.
 * Run by hand: main [plainPort] [tlsPort] [folder].
 */
public final class FtpTestServer {
	public final File root;
	public final int plainPort;
	public final int tlsPort;
	/** The PASS arguments the server was given, in order. */
	public final List<String> passwords = Collections.synchronizedList(new ArrayList<String>());
	private final FtpServer server;

	public FtpTestServer(int plainPort, int tlsPort, File root) throws Exception {
		this.root = root;
		new File(root, "alice").mkdirs();
		new File(root, "anon").mkdirs();
		File keystore = new File(root, "keystore.p12");
		// Removes a key left by an earlier run on the same root, so keytool creates the alias anew
		// instead of failing on an existing one.
		keystore.delete();
		// keytool is taken from the running JRE, so nothing needs to be on the PATH; the subject
		// CN is the loopback address the listeners bind to.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype",
				"PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// Waits for keytool to exit; a nonzero exit aborts the constructor before any server is
		// created.
		if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("changeit");

		PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
		File userFile = new File(root, "users.properties");
		// createNewFile leaves an existing file as it is and otherwise creates an empty one for
		// the user manager to load and save into.
		userFile.createNewFile();
		userFactory.setFile(userFile);
		// Passwords are stored and compared as plain text, so the "secret" set below is what a
		// client must send.
		userFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager users = userFactory.createUserManager();
		List<Authority> write = new ArrayList<Authority>();
		write.add(new WritePermission());
		BaseUser alice = new BaseUser();
		alice.setName("alice");
		alice.setPassword("secret");
		alice.setHomeDirectory(new File(root, "alice").getAbsolutePath());
		alice.setAuthorities(write);
		users.save(alice);
		// This user has no password and no authorities, so anonymous logins land read-only in the
		// anon folder.
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(new File(root, "anon").getAbsolutePath());
		users.save(anonymous);

		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.getFtplets().put("passwords", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Runs before the command is handled, and DEFAULT lets normal processing go on, so
				// passwords of failed logins are recorded too.
				if ("PASS".equals(request.getCommand())) passwords.add(request.getArgument());
				return FtpletResult.DEFAULT;
			}
		});
		// The names "default" and "ssl" are used again below to look up each started listener and
		// read its port.
		factory.addListener("default", listener(plainPort, null));
		factory.addListener("ssl", listener(tlsPort, ssl));
		server = factory.createServer();
		server.start();
		// The port is read from the listener after start instead of being copied from the
		// argument.
		this.plainPort = ((Listener) factory.getListeners().get("default")).getPort();
		this.tlsPort = ((Listener) factory.getListeners().get("ssl")).getPort();
	}

	private static Listener listener(int port, SslConfigurationFactory ssl) {
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// PASV replies then name the loopback address, matching the control connection's host.
		data.setPassiveAddress("127.0.0.1");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		if (ssl != null) {
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// With implicit TLS the handshake starts as soon as a client connects, with no AUTH
			// command.
			listener.setImplicitSsl(true);
		}
		return listener.createListener();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		// The defaults are ports 2121 and 2990, and a new temporary folder when no folder is
		// given.
		FtpTestServer ftp = new FtpTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 2121,
				args.length > 1 ? Integer.parseInt(args[1]) : 2990,
				args.length > 2 ? new File(args[2]) : Files.createTempDirectory("ftp").toFile());
		System.out.println("FTP on 127.0.0.1:" + ftp.plainPort + ", implicit TLS on 127.0.0.1:" + ftp.tlsPort
				+ ", user alice/secret or anonymous, files in " + ftp.root);
	}
}
