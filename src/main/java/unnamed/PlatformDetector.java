/*
 * Chooses soft-key and other key codes by matching the microedition.platform property against a
 * few vendor substrings, keeping the defaults when nothing matches. detectPlatform overwrites the
 * public static key fields. Every row is checked, so a platform string containing several names
 * ends with the last matching row. matchesPlatform is a plain substring test and returns false
 * when the property is absent.
 */
package unnamed;

public final class PlatformDetector {
	private static final String[] platformNames = {
			"SIE",
			"SonyEricsson",
			"Nokia",
			"Motorola" 
	};

	/**
	 * Rows line up with platformNames; columns are left soft, right soft, back, clear.
	 */
	private static final int[][] platformKeys = {
			{ -1, -4, -65535, -12 },
			{ -6, -7, -11, -8 },
			{ -6, -7, -65535, -8 },
			{ -21, -22, -65535, 65535 }
	};

	/**
	 * Defaults used until detectPlatform finds a match.
	 */
	public static int leftSoftKey = -6;
	
	public static int rightSoftKey = -7;
	
	public static int backKey = -65535;
	
	public static int clearKey = -8;
	
	/**
	 * Read once when the class loads.
	 */
	private static String platform = System
			.getProperty("microedition.platform");

	public static void detectPlatform() {
		System.out.println(platform);
		
		for (int i = 0; i < platformNames.length; ++i) {
			if (matchesPlatform(platformNames[i])) {
				leftSoftKey = platformKeys[i][0];
				rightSoftKey = platformKeys[i][1];
				backKey = platformKeys[i][2];
				clearKey = platformKeys[i][3];
			}
		}
	}

	public static boolean matchesPlatform(String name) {
		boolean ret = false;

		if (platform != null && platform.indexOf(name) != -1) {
			ret = true;
		}

		return ret;
	}

	/**
	 * True when the optional JSR 75 file API reports a version property.
	 */
	public static boolean hasFileConnection() {
		if (System
				.getProperty("microedition.io.file.FileConnection.version") == null) {
			return false;
		}

		return true;
	}

	public static boolean isSonyEricsson() {
		return matchesPlatform(platformNames[1]);
	}

	public static boolean isNokia() {
		return matchesPlatform(platformNames[2]);
	}
}
