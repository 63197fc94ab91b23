/*
 * Maps a user agent string to an operating system constant that carries a fixed numeric code, and
 * lists all codes as var inc label lines. getInstance trims and lowercases the input, then tests
 * substrings in a fixed order where the first match wins, so narrower markers must stay ahead of
 * broader ones. Null or empty input gives NA, and any exception gives OTHER. getVarIncDescription
 * emits each constant's code and name in declaration order.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

/**
 * operating systems recognised from a user agent string
 */
public enum OS  {

	/**
	 * Codes are grouped by family: Android 1xx, Windows 2xx, Apple 3xx and UNIX 4xx, with NA at
	 * 997 and OTHER at 999.
	 */
	ANDROID1(101), ANDROID2(102), ANDROID3(103), ANDROID4(104), ANDROID5(105), ANDROID6(106), ANDROID7(107), ANDROID_OTHER(199),
	WINNT(201), WINXP(202), WIN2000(203), WIN2003(204), WINVISTA(205), WIN7(206), WIN8(207), WIN8_1(208), WIN10(210),
	WIN_CE(280), WIN_PHONE(281), WIN_PHONE10(282), WIN_OTHER(299),
	OS_X(301), I_OS(351), OS_OTHER(399),
	UNIX(401),
	NA(997),
	OTHER(999);
	
	private int value;

	public final int getValue() {
		return value;
	}

	private OS(int value) {
		this.value = value;
	}
	
	/**
	 * NOTE: this method must be updated each time a corresponding OS type item was added
	 * 
	 * @param useragent the user agent string
	 * @return OS the operating system, if any
	 */
	public static OS getInstance(final String useragent) {
		try {
			if (useragent == null || useragent.length() == 0) {
				return NA;
			}
			final String ua = useragent.trim().toLowerCase();
			int i = ua.indexOf("android");
			// Android is tested before everything else, so an Android string that also mentions
			// linux never reaches UNIX.
			if (i !=-1) {
				// i + 8 skips "android" and one separator character, so "linux; android 4.4.2;
				// nexus" yields "4". When no dot follows, substring throws and the outer catch
				// returns OTHER rather than ANDROID_OTHER.
				String version = ua.substring(i + 8, ua.indexOf('.', i + 8));
				int major;
				try {
					major = Integer.parseInt(version);
				} catch (Exception e) {
					return ANDROID_OTHER;
				}
				switch (major) {
					case 1: return ANDROID1;
					case 2: return ANDROID2;
					case 3: return ANDROID3;
					case 4: return ANDROID4;
					case 5: return ANDROID5;
					case 6: return ANDROID6;
					case 7: return ANDROID7;
					default: return ANDROID_OTHER;
				}
			}
			else {
				if (ua.contains("windows nt 4") || ua.contains("winnt4.0")) {
					return WINNT;
				} else if (ua.contains("windows nt 5.0") || ua.contains("windows 2000")) {
					return WIN2000;
				} else if (ua.contains("windows nt 5.1") || ua.contains("windows xp")) {
					return WINXP;
				} else if (ua.contains("windows nt 5.2")) {
					return WIN2003;
				} else if (ua.contains("windows nt 6.1") || ua.contains("windows 7")) {
					return WIN7;
				} else if (ua.contains("windows nt 6.2") || ua.contains("windows 8")) {
					return WIN8;
				} else if (ua.contains("windows nt 6.3")) {
					return WIN8_1;
				} else if (ua.contains("windows nt 6") || ua.contains("windows vista")) {
					return WINVISTA;
				} else if (ua.contains("windows nt 10.0")) {
					return WIN10;
				} else if (ua.contains("windows ce")) {
					 return WIN_CE;
				// check Windows Phone before the generic "windows" match
				} else if (ua.contains("windows phone 10.0")) {
					return WIN_PHONE10;
				} else if (ua.contains("windows phone")) {
					return WIN_PHONE;
				} else if (ua.contains("windows")) {
					return WIN_OTHER;
				} else if (ua.contains("mac os x")) {
					return OS_X;					
				} else if (ua.contains("ipad") || ua.contains("iphone") || ua.contains("ipod")) {
					return I_OS;					
				} else if (ua.contains("macintosh") || ua.contains("powerpc")) {
					return OS_OTHER;
				} else if (ua.contains("linux") || ua.contains("ubuntu") || ua.contains("red hat") || ua.contains("fedora") || ua.contains("chromiumos") || ua.contains("chromeos")
						   || ua.contains("openbsd") || ua.contains("freebsd") || ua.contains("netbsd")) {
					return UNIX;
				} else {
					return OTHER;
				}
			}
		} catch (Exception e) {
			return OTHER;
		}
	}

	/**
	 * returns list of var inc commands for the operating system
	 * @return list of var inc lines
	 */
	public static List<String> getVarIncDescription() {
		// Each call builds a new list: the text and title lines, then "labels=", then one line per
		// constant such as 101 "ANDROID1", then ";".
		List<String> result = new LinkedList<String>();
		
		result.add("text=\"Operating System\";");
		result.add("title=\"Operating System\";");
		result.add("labels=");
		for (OS platform:OS.values()) {
			result.add(String.format("%d \"%s\"", platform.value, platform.name()));
		}
		result.add(";");

		return result;
	}
	
	@Override
	public final String toString() {
		return this.name();
	}
}
