/*
 * Holds one string that is saved to and loaded from a data stream as a single UTF string.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Record holding a single text value
 */
public class TextRecord 
{
	/**
	 * Starts empty, so a new record can be written before any value is set.
	 */
	public String value = "";

	public void writeTo(DataOutput dato) throws IOException { dato.writeUTF(value); }

	/**
	 * Expects the format writeTo produces, and replaces the current value with the string read.
	 */
	public void readFrom(DataInput dt) throws IOException { value = dt.readUTF(); }
}
