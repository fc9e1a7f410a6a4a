package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Persistent client settings plus a singly linked list of saved ConnectionParams entries, kept
 * with its own count.
 */
public final class ConnectionSettings {

	public long resumeOffset = -1;
	
	public long timestamp = System.currentTimeMillis();
	
	public boolean passiveMode = false;
	
	public String userName = "anonymous";
	
	public byte transferMode = 2;
	
	public boolean autoConnect = true;
	
	public boolean confirmDelete = true;
	
	public int sortOrder = 0;

	public int viewMode = 0;
	
	public int threadCount = 1;
	
	public int bufferSize = 8;

	public int speedLimit = 0;
	
	public int backgroundColor = 0xAFFF50;
	
	public String themeName = "Default";
	
	public int foregroundColor = 0x0F9C01;

	public boolean debugLog = false;
	
	/**
	 * Static, so it is shared by every instance and load overwrites it for all of them.
	 */
	public static int fontSize = 1;
	
	public boolean showLogs = false;
	
	public boolean fullScreen = false;

	public TextRecord extraSettings = new TextRecord();
	
	private ConnectionParams firstEntry = null;
	
	public int entryCount = 0;
	
	/**
	 * Writes a format tag of 20 first; load reads the rest only when the tag is exactly 20, so
	 * field order here must match load line for line.
	 */
	public final void save(DataOutput output) throws IOException {
		output.writeInt(20);
		
		output.writeLong(resumeOffset);
		output.writeLong(timestamp);
		output.writeBoolean(passiveMode);
		output.writeUTF(userName);
		output.writeByte(transferMode);
		output.writeBoolean(autoConnect);
		output.writeBoolean(confirmDelete);
		output.writeInt(viewMode);
		output.writeInt(threadCount);
		output.writeInt(bufferSize);
		output.writeInt(speedLimit);
		output.writeInt(backgroundColor);
		output.writeUTF(themeName);
		output.writeInt(foregroundColor);
		output.writeBoolean(debugLog);
		// sortOrder is written after debugLog, not where it is declared; load reads it at the same
		// position.
		output.writeInt(sortOrder);
		output.writeInt(fontSize);
		// The count is written before the entries themselves; loadEntries relies on it to know how
		// many to read.
		output.writeInt(entryCount);
		output.writeBoolean(showLogs);
		output.writeBoolean(fullScreen);
		
		extraSettings.writeTo(output);
		
		saveEntries(output);
	}

	public final void load(DataInput input) throws IOException {
		// Any other tag leaves every field at its default except fontSize on SonyEricsson devices.
		int buildNum = input.readInt();
		
		if (buildNum >= 20) {
			this.resumeOffset = input.readLong();
		}
		
		if (buildNum == 20) {
			this.timestamp = input.readLong();
			this.passiveMode = input.readBoolean();
			this.userName = input.readUTF();
			this.transferMode = input.readByte();
			this.autoConnect = input.readBoolean();
			this.confirmDelete = input.readBoolean();
			this.viewMode = input.readInt();
			this.threadCount = input.readInt();
			this.bufferSize = input.readInt();
			this.speedLimit = input.readInt();
			this.backgroundColor = input.readInt();
			this.themeName = input.readUTF();
			this.foregroundColor = input.readInt();
			this.debugLog = input.readBoolean();
			this.sortOrder = input.readInt();
			fontSize = input.readInt();
			this.entryCount = input.readInt();		
			this.showLogs = input.readBoolean();	
			this.fullScreen = input.readBoolean();
			
			this.extraSettings.readFrom(input);
			
			loadEntries(input);
		}
		else {
			if (PlatformDetector.isSonyEricsson()) {
				fontSize = 0;
			}
		}
	}

	/**
	 * Appends at the tail unless the same object is already linked; adding an object twice is a
	 * no-op and does not bump the count.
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
	 * Matches by identity; an entry not in the list leaves the list and count unchanged. The
	 * removed entry is unlinked so it cannot drag the old tail along if re-added.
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

	/**
	 * Replaces the list head with freshly read entries; with a stored count of zero firstEntry is
	 * left as it was.
	 */
	private void loadEntries(DataInput input) throws IOException {
		ConnectionParams prev = null;
		ConnectionParams current;
		int count = 0;

		for (int i = 0; i < entryCount; ++i) {
			current = new ConnectionParams();

			current.load(input);
			
			if (prev != null) {
				prev.next = current;
			}
			prev = current;
			++count;

			if (i == 0) {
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
	 * Zero-based; returns null for a negative index or one past the end.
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
