package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes gzip data to the stream it is given.
 */
public final class CompressingOutputStream extends GZIPOutputStream
{
	public CompressingOutputStream(OutputStream out) throws IOException { super(out); }
}
