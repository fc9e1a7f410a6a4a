/*
 * Holds user and connection preferences plus a singly linked list of ConnectionParams entries, and
 * serializes them in one fixed field order. save writes the format tag 20, the scalar fields,
 * homeDirectory, then each entry. load reads that same order only when the tag is exactly 20.
 * entryCount is written ahead of the entries and tells loadEntries how many to read, so it has to
 * match the list length; addEntry and removeEntry keep it in step. defaultConnectionMode is static
 * and shared by every instance.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ConnectionSettings {

	public long resumeOffset = -1;
	
	public long timestamp = System.currentTimeMillis();
	
	public boolean passiveMode = false;
	
	public String anonymousPassword = "anonymous";
	
	public byte cacheSize = 2;
	
	public boolean defaultPassiveMode = true;
	
	public boolean showHidden = true;
	
	public int sortOrder = 0;

	public int fontFace = 0;
	
	public int fontStyle = 1;
	
	public int fontSize = 8;

	public int backgroundColor = 0;
	
	public int textColor = 0xAFFF50;
	
	public String encoding = "Default";
	
	public int maxFileSize = 1022977;

	public boolean editorMenuShown = false;
	
	public static int defaultConnectionMode = 1;
	
	public boolean editorLandscapeMode = false;
	
	public boolean landscapeMode = false;

	public TextRecord homeDirectory = new TextRecord();
	
	private ConnectionParams firstEntry = null;
	
	public int entryCount = 0;
	
	public final void save(DataOutput output) throws IOException {
		// Format tag. load reads the rest only when this equals 20.
		output.writeInt(20);
		
		output.writeLong(resumeOffset);
		output.writeLong(timestamp);
		output.writeBoolean(passiveMode);
		output.writeUTF(anonymousPassword);
		output.writeByte(cacheSize);
		output.writeBoolean(defaultPassiveMode);
		output.writeBoolean(showHidden);
		output.writeInt(fontFace);
		output.writeInt(fontStyle);
		output.writeInt(fontSize);
		output.writeInt(backgroundColor);
		output.writeInt(textColor);
		output.writeUTF(encoding);
		output.writeInt(maxFileSize);
		output.writeBoolean(editorMenuShown);
		// sortOrder is written after editorMenuShown, not where it is declared; load reads it at the
		// same position.
		output.writeInt(sortOrder);
		output.writeInt(defaultConnectionMode);
		// Written before homeDirectory and the entries so that loadEntries knows how many records
		// follow.
		output.writeInt(entryCount);
		output.writeBoolean(editorLandscapeMode);
		output.writeBoolean(landscapeMode);
		
		homeDirectory.writeTo(output);
		
		saveEntries(output);
	}

	public final void load(DataInput input) throws IOException {
		// Any other tag leaves every field at its default except defaultConnectionMode on SonyEricsson
		// devices.
		int buildNum = input.readInt();
		
		// A tag above 20 still reads and applies resumeOffset, then falls to the else branch
		// without reading anything more.
		if (buildNum >= 20) {
			this.resumeOffset = input.readLong();
		}
		
		if (buildNum == 20) {
			this.timestamp = input.readLong();
			this.passiveMode = input.readBoolean();
			this.anonymousPassword = input.readUTF();
			this.cacheSize = input.readByte();
			this.defaultPassiveMode = input.readBoolean();
			this.showHidden = input.readBoolean();
			this.fontFace = input.readInt();
			this.fontStyle = input.readInt();
			this.fontSize = input.readInt();
			this.backgroundColor = input.readInt();
			this.textColor = input.readInt();
			this.encoding = input.readUTF();
			this.maxFileSize = input.readInt();
			this.editorMenuShown = input.readBoolean();
			this.sortOrder = input.readInt();
			// The field is static, so loading changes it for all instances.
			defaultConnectionMode = input.readInt();
			this.entryCount = input.readInt();		
			this.editorLandscapeMode = input.readBoolean();	
			this.landscapeMode = input.readBoolean();
			
			this.homeDirectory.readFrom(input);
			
			loadEntries(input);
		}
		else {
			if (PlatformDetector.isSonyEricsson()) {
				defaultConnectionMode = 0;
			}
		}
	}

	/**
	 * Appends at the tail. Adding an object already in the list (by identity, not equals) is a
	 * no-op, so entryCount counts distinct objects.
	 */
	public final void addEntry(ConnectionParams param) {
		if (firstEntry == null) {
			firstEntry = param;
			entryCount++;
			return;
		}
		
		ConnectionParams entry = firstEntry;

		for (; entry != null; entry = entry.next) {
			if (param == entry) {
				return;
			}
			if (entry.next == null) {
				entry.next = param;
				entryCount++;
				break;
			}
		}
	}

	/**
	 * Unlinks by identity and clears the removed entry's next so it can be added again. An entry
	 * that is not in the list leaves everything unchanged.
	 */
	public final void removeEntry(ConnectionParams entry) {
		ConnectionParams current = firstEntry;
		ConnectionParams prev = null;

		for (; current != null; current = current.next) {
			if (entry == current) {
				if (prev != null) {
					prev.next = current.next;
				} else {
					firstEntry = current.next;
				}
				entry.next = null;
				entryCount--;
				break;
			}

			prev = current;
		}
	}

	private void loadEntries(DataInput input) throws IOException {
		ConnectionParams prev = null;
		ConnectionParams current;
		int count = 0;

		// Reads exactly entryCount records and links each to the previous one in stream order.
		for (int i = 0; i < entryCount; ++i) {
			current = new ConnectionParams();

			current.load(input);
			
			if (prev != null) {
				prev.next = current;
			}
			prev = current;
			++count;

			if (i == 0) {
				// Replaces any list already held. When entryCount is 0 this never runs and the old
				// list stays.
				firstEntry = current;
			}
		}

		entryCount = count;
	}

	private void saveEntries(DataOutput output) throws IOException {
		ConnectionParams current = firstEntry;

		for (; current != null; current = current.next) {
			current.save(output);
		}
	}

	/**
	 * Zero-based walk from the head. Returns null for a negative or out-of-range index.
	 */
	public final ConnectionParams getEntry(int index) {
		ConnectionParams current = firstEntry;
		int count = 0;

		while (current != null) {
			if (count == index) {
				return current;
			}

			current = current.next;
			++count;
		}

		return null;
	}
}
