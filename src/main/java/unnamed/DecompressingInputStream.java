package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads gzip data from the stream it is given.
 */
public final class DecompressingInputStream extends GZIPInputStream
{
	public DecompressingInputStream(InputStream in) throws IOException { super(in); }
}
