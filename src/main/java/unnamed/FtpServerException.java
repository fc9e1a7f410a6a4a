package unnamed;

/**
 * Refusal by the FTP server, with the server's reply text as message.
 */
public final class FtpServerException extends Exception {
    /**
     * A multi-line reply arrives with its lines joined by '\n'.
     */
    public FtpServerException(String reply) {
        super(reply);
    }
}
