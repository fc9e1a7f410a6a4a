package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * FTP client over one control connection, opening a data connection per transfer or listing.
 */
public final class FtpClient {
    /**
     * Passive (PASV) data connections when true, active (PORT) ones when false.
     */
    public boolean passiveMode = true;
    /**
     * Passive data connections go to the control connection's host instead of the PASV address.
     */
    public boolean useServerName = false;
    private int mode;
    private int port = 21;
    private boolean secure = false;
    private boolean protectData = true;
    private String host = null;
    private String systemType = null;
    private SocketConnection control = null;
    private InputStream controlIn = null;
    private OutputStream controlOut = null;
    private LineReader reader = null;
    private StreamConnection data = null;
    private String dataKey = null;
    // True while the final reply to a transfer begun with a 1xx reply is still to be read.
    private boolean replyPending = false;

    /**
     * @param mode the connection mode 0-3, the read strategy of RemoteFileSystem.readWithTimeout
     */
    public FtpClient(int mode) {
        this.mode = mode;
        // The command table is read through the static getCommandArgs.
        new FtpCommandTable();
    }

    /**
     * Stores the port and whether the control connection uses implicit TLS; login connects.
     */
    public void connect(int port, boolean secure) {
        this.port = port;
        this.secure = secure;
    }

    /**
     * Chooses data protection for a secure connection: true sends PROT P, so data connections use
     * TLS too, false sends PROT C for plain data connections.
     */
    public void setProtectData(boolean protectData) {
        this.protectData = protectData;
    }

    public void login(String host, String user, String password) throws IOException, FtpServerException {
        this.host = host;
        this.systemType = null;
        boolean loggedIn = false;
        try {
            this.control = (SocketConnection) Connector.open((this.secure ? "ssl://" : "socket://") + host + ":" + this.port);
            this.controlIn = this.control.openInputStream();
            this.controlOut = this.control.openOutputStream();
            this.reader = new LineReader(this.controlIn);
            // The greeting is checked like any reply, under the FTP_INIT key.
            this.check(this.readReply(), "FTP_INIT");
            // Only a 3xx reply to USER asks for a password; a 2xx reply logs in without PASS.
            if (this.command("USER " + user).charAt(0) == '3') {
                this.command("PASS " + password);
            }

            if (this.secure) {
                // PBSZ 0 must come before PROT on a TLS connection.
                this.command("PBSZ 0");
                this.command(this.protectData ? "PROT P" : "PROT C");
            }

            loggedIn = true;
        } finally {
            // Any failure closes the half-opened connection, so the next login starts from no
            // connection.
            if (!loggedIn) {
                this.closeAll();
            }
        }
    }

    /**
     * Returns the quoted path of the 257 reply to PWD, with doubled quotes taken as one.
     */
    public String getCurrentDirectory() throws IOException, FtpServerException {
        String reply = this.command("PWD");
        int start = reply.indexOf('"');
        // No quotes: the text after the 3-digit code is used, e.g. "257 /home" gives "/home".
        if (start == -1) {
            return reply.substring(3).trim();
        }

        StringBuffer path = new StringBuffer();
        for (int i = start + 1; i < reply.length(); ++i) {
            char c = reply.charAt(i);
            if (c == '"') {
                // A single quote ends the path, a doubled one is kept once: 257 "/a""b" gives
                // /a"b.
                if (i + 1 >= reply.length() || reply.charAt(i + 1) != '"') {
                    break;
                }

                ++i;
            }

            path.append(c);
        }

        return path.toString();
    }

    public void changeDirectory(String path) throws IOException, FtpServerException {
        // ".." is sent as CDUP.
        this.command("..".equals(path) ? "CDUP" : "CWD " + path);
    }

    public DirectoryListing listDirectory() throws IOException, FtpServerException {
        if (this.systemType == null) {
            // SYST is sent once per login (login clears it) and its reply is used to parse every
            // listing.
            this.systemType = this.command("SYST");
        }

        this.openData("LIST");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = this.data.openInputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The listing ends when the server closes the data connection.
            while ((read = RemoteFileSystem.readWithTimeout(in, buffer, this.mode)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            // Stream, data connection, then the final reply, read even when the transfer failed.
            FtpClient.close(in);
            this.closeData();
            this.finishTransfer();
        }

        DirectoryListing listing = new DirectoryListing();
        // Decoded with the platform default charset.
        listing.parse(new String(bytes.toByteArray()), this.systemType);
        return listing;
    }

    /**
     * Starts a download of name, taken from folder when it is not null.
     */
    public InputStream openInput(String name, boolean ascii, String folder) throws IOException, FtpServerException {
        // The type is set before every download, since an upload switches to binary.
        this.command(ascii ? "TYPE A" : "TYPE I");
        if (folder != null) {
            // Adds a slash only when folder lacks one, e.g. "pub" and "a.txt" give "pub/a.txt".
            name = (folder.endsWith("/") ? folder : folder + "/") + name;
        }

        this.openData("RETR " + name);
        return this.data.openInputStream();
    }

    public void closeInput(InputStream in) throws IOException, FtpServerException {
        try {
            in.close();
        } finally {
            this.closeData();
            // The final reply is read even when close fails, so later commands get their own
            // replies.
            this.finishTransfer();
        }
    }

    /**
     * Starts an upload of name, appended to the server file when append is true.
     */
    public OutputStream openOutput(String name, boolean append) throws IOException, FtpServerException {
        // Uploads are always binary.
        this.command("TYPE I");
        this.openData((append ? "APPE " : "STOR ") + name);
        return this.data.openOutputStream();
    }

    public void closeOutput(OutputStream out) throws IOException, FtpServerException {
        try {
            out.flush();
            out.close();
        } finally {
            this.closeData();
            this.finishTransfer();
        }
    }

    public static void writeBytes(byte[] b, int off, int len, OutputStream out) throws IOException {
        out.write(b, off, len);
    }

    public void deleteFile(String name) throws IOException, FtpServerException {
        this.command("DELE " + name);
    }

    public void removeDirectory(String name) throws IOException, FtpServerException {
        this.command("RMD " + name);
    }

    public void makeDirectory(String name) throws IOException, FtpServerException {
        this.command("MKD " + name);
    }

    public void renameFile(String from, String to) throws IOException, FtpServerException {
        this.command("RNFR " + from);
        this.command("RNTO " + to);
    }

    /**
     * Sends QUIT, then closes every connection whatever the reply.
     */
    public void disconnect() throws IOException, FtpServerException {
        try {
            // Connections are closed even when QUIT fails or is refused.
            this.command("QUIT");
        } finally {
            this.closeAll();
        }
    }

    /**
     * Opens the data connection and sends the transfer command, whose 1xx reply leaves the final
     * one to finishTransfer.
     */
    private void openData(String command) throws IOException, FtpServerException {
        ServerSocketConnection server = null;
        boolean opened = false;
        try {
            if (this.passiveMode) {
                String address = this.parsePassive(this.command("PASV"));
                // Data connections use TLS only when the control connection is secure and PROT P
                // was sent.
                String scheme = (this.secure && this.protectData) ? "ssl://" : "socket://";
                this.data = (StreamConnection) Connector.open(scheme + address);
            } else if (this.secure && this.protectData) {
                // TLS cannot be started on an accepted socket, and the transfer would hang.
                throw new IOException("Active mode needs clear data (PROT C)");
            } else {
                // Port 0 lets the system pick a free port to listen on.
                server = (ServerSocketConnection) Connector.open("socket://:0");
                String local = this.control.getLocalAddress();
                // Some implementations give "name/1.2.3.4", as InetAddress.toString does.
                local = local.substring(local.lastIndexOf('/') + 1);
                int localPort = server.getLocalPort();
                this.command("PORT " + local.replace('.', ',') + "," + (localPort >> 8) + "," + (localPort & 0xFF));
            }

            // Kept so that finishTransfer checks the final reply against this command's key.
            this.dataKey = FtpClient.keyOf(command);
            // A 1xx reply means another reply follows after the transfer; a 2xx reply is already
            // final.
            this.replyPending = this.command(command).charAt(0) == '1';
            if (server != null) {
                // Accepted only after the command is sent, since the server connects only once it
                // has the command.
                this.data = server.acceptAndOpen();
            } else if (this.data instanceof SecureConnection) {
                // Completes the TLS handshake, which an empty upload would never start; the server
                // takes it only once the command is accepted.
                ((SecureConnection) this.data).getSecurityInfo();
            }

            opened = true;
        } finally {
            if (!opened) {
                // Any failure drops the data connection, leaving no half-open transfer.
                this.closeData();
            }

            // The listening socket is closed whether or not a connection was accepted.
            FtpClient.close(server);
        }
    }

    /**
     * Returns "h1.h2.h3.h4:port" from "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)".
     */
    private String parsePassive(String reply) throws IOException {
        // Skips the 3-digit code and the space, then any text before the first digit.
        int start = 4;
        while (start < reply.length() && !Character.isDigit(reply.charAt(start))) {
            ++start;
        }

        try {
            // Commas, parentheses, dots and spaces separate the numbers.
            Tokenizer tok = new Tokenizer(reply.substring(start), ",). ");
            String address = tok.nextToken() + "." + tok.nextToken() + "." + tok.nextToken() + "." + tok.nextToken();
            // e.g. 19,137 gives 19*256+137 = 5001.
            int dataPort = Integer.parseInt(tok.nextToken()) * 256 + Integer.parseInt(tok.nextToken());
            // With useServerName only the port of the PASV reply is used.
            return (this.useServerName ? this.host : address) + ":" + dataPort;
        } catch (RuntimeException e) {
            throw new IOException("Bad passive reply: " + reply);
        }
    }

    private void finishTransfer() throws IOException, FtpServerException {
        if (this.replyPending) {
            // Cleared first, so a failing read does not make command skip another reply.
            this.replyPending = false;
            this.check(this.readReply(), this.dataKey);
        }
    }

    /**
     * Sends a command and returns its reply, checked against the command table.
     */
    private String command(String command) throws IOException, FtpServerException {
        // The streams are null before login and after disconnect.
        if (this.controlOut == null) {
            throw new IOException("Not connected");
        }

        // The final reply of a transfer that failed before its close is skipped.
        if (this.replyPending) {
            this.replyPending = false;
            this.readReply();
        }

        // Each command ends with CRLF; getBytes uses the platform default charset.
        this.controlOut.write((command + "\r\n").getBytes());
        this.controlOut.flush();
        return this.check(this.readReply(), FtpClient.keyOf(command));
    }

    /**
     * Returns the command table key: the command up to its first space, included, or all of it.
     */
    private static String keyOf(String command) {
        int space = command.indexOf(' ');
        // e.g. "RETR a.txt" gives "RETR " and "PWD" gives "PWD".
        return space == -1 ? command : command.substring(0, space + 1);
    }

    private String check(String reply, String key) throws FtpServerException {
        String[] accepted = FtpCommandTable.getCommandArgs(key);
        // A key with no table entry gives null, and then every reply is refused.
        for (int i = 0; accepted != null && i < accepted.length; ++i) {
            if (reply.startsWith(accepted[i])) {
                return reply;
            }
        }

        throw new FtpServerException(reply);
    }

    /**
     * Reads one reply, all lines of a multi-line one ("123-" up to "123 ") joined by '\n'.
     */
    private String readReply() throws IOException {
        String line;
        do {
            line = this.readLine();
        } while (line.length() == 0);

        // A line shorter than 4 characters, or with no '-' after the code, is a whole reply.
        if (line.length() < 4 || line.charAt(3) != '-') {
            return line;
        }

        String code = line.substring(0, 3);
        StringBuffer reply = new StringBuffer(line);
        do {
            line = this.readLine();
            reply.append('\n').append(line);
        } while (!(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')));

        return reply.toString();
    }

    private String readLine() throws IOException {
        String line = this.reader.readLine(this.mode);
        if (line == null) {
            // End of stream means the server closed the control connection.
            throw new IOException("Connection closed by server");
        }

        return line;
    }

    private void closeData() {
        FtpClient.close(this.data);
        this.data = null;
    }

    private void closeAll() {
        // Data first, then the control streams, then the socket; errors are ignored so every close
        // is tried.
        this.closeData();
        FtpClient.close(this.controlIn);
        FtpClient.close(this.controlOut);
        FtpClient.close(this.control);
        // With these null, command fails with "Not connected" until the next login.
        this.reader = null;
        this.controlIn = null;
        this.controlOut = null;
        this.control = null;
    }

    /**
     * Closes a stream or connection, if not null, ignoring errors.
     */
    private static void close(Object closeable) {
        try {
            // null matches no instanceof and is skipped.
            if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            } else if (closeable instanceof OutputStream) {
                ((OutputStream) closeable).close();
            } else if (closeable instanceof Connection) {
                ((Connection) closeable).close();
            }
        } catch (IOException ignored) {
        }
    }
}
