/*
 * Maps FTP command prefixes to the leading digits of the reply codes each command accepts. The
 * table is static but is filled by the constructor, so getCommandArgs returns null for every key
 * until an instance exists, and each new instance rewrites the same entries. Keys carry a trailing
 * space for commands that take an argument, so lookups must use the exact prefix, for example "CWD
 * " and not "CWD".
 */
package unnamed;

import java.util.Hashtable;

public final class FtpCommandTable {
	public static final Hashtable commandArgs = new Hashtable();

	public FtpCommandTable() {
		// command -> accepted reply code classes

		commandArgs.put("FTP_INIT", new String[] { "2" });
		commandArgs.put("ACCT ", new String[] { "2" });
		commandArgs.put("APPE ", new String[] { "1", "2" });
		commandArgs.put("CDUP", new String[] { "2" });
		commandArgs.put("CWD ", new String[] { "2" });
		commandArgs.put("DELE ", new String[] { "2" });
		commandArgs.put("LIST", new String[] { "1", "2" });
		commandArgs.put("MKD ", new String[] { "2" });
		commandArgs.put("PASV", new String[] { "2" });
		commandArgs.put("PASS ", new String[] { "2", "3" });
		commandArgs.put("PORT ", new String[] { "2" });
		commandArgs.put("PWD", new String[] { "2" });
		commandArgs.put("QUIT", new String[] { "2" });
		commandArgs.put("RETR ", new String[] { "1", "2" });
		// RNFR accepts only a 3xx reply because the server must answer "pending further
		// information" before RNTO can follow.
		commandArgs.put("RNFR ", new String[] { "3" });
		commandArgs.put("RNTO ", new String[] { "2" });
		commandArgs.put("REST ", new String[] { "3" });
		commandArgs.put("RMD ", new String[] { "2" });
		commandArgs.put("SITE ", new String[] { "2" });
		commandArgs.put("STOR ", new String[] { "1", "2" });
		commandArgs.put("SYST", new String[] { "2" });
		commandArgs.put("TYPE ", new String[] { "2" });
		commandArgs.put("USER ", new String[] { "3", "2" });
		commandArgs.put("ABOR", new String[] { "2" });
		commandArgs.put("AUTH ", new String[] { "2" });
		commandArgs.put("PBSZ ", new String[] { "2" });
		commandArgs.put("PROT ", new String[] { "2" });
	}

	/**
	 * Returns null for any command not in the table.
	 */
	public static String[] getCommandArgs(String command) {
		return (String[]) commandArgs.get(command);
	}
}
