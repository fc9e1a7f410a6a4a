package elnenor;

public class FtpItem {
	/**
	 * Type 1 means directory; other values are treated as files.
	 */
	public byte type=2;
	public long size=0;
	public String permissions="";
	public String owner="";
	public String group="";
	public String name="";
	
	/**
	 * Flag bits are indexed by bit position; bit 5 starts set.
	 */
	private byte flags=32;
	
	public String info="";
	public boolean marked=false;
	
	public FtpItem(String newName, byte newType) {
		name=newName;
		type=newType;
	}
	public final boolean isDirectory() {
		if(type==1)
			return true;
		else
			return false;
	}
	public final boolean hasFlag(byte flag) {
		if(((flags >> flag) & 0x01)==1)
			return true;
		else
			return false;
	}
	public final void setFlag(byte flag, boolean value) {
		//will toggle flag ONLY if its value is different from `value`
		if(this.hasFlag(flag)!=value) {
			flags=(byte)(flags ^ (1 << flag));
		}
		//clear bit 5 whenever it is set
		if(this.hasFlag((byte)5)) {
			flags=(byte)(flags ^ 0x20);
		}
	}
}
