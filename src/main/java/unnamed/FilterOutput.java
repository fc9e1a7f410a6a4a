/*
 * Wraps an OutputStream and forwards every byte to out. Array writes are split into single
 * write(int) calls, so a subclass that overrides only write(int) sees every byte. flush and close
 * pass straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class FilterOutput extends OutputStream {
	public OutputStream out;

	public FilterOutput(OutputStream stream) {
		out = stream;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		for (int i = 0; i < length; ++i) {
			write(bytes[offset + i]);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
