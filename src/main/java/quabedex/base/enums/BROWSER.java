package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

public enum BROWSER {
	IE5(101),
	IE6(102),
	IE7(103),
	IE8(104),
	IE9(105),
	IE10(106),
	IE11(107),
	IE12_EDGE(108),
	IE13(109),
	IE_OTHER(199),
	FF15_35(221),
	FF36(222),
	FF37(223),
	FF38(224),
	FF39(225),
	FF40(226),
	FF41(227),
	FF42(228),
	FF43(229),
	FF44(230),
	FF45(231),
	FF46(232),
	FF47(233),
	FF48(234),
	FF49(235),
	FF50(236),
	FF36_40(237),
	FF41_45(238),
	FF46_50(239),
	FF51(240),
	FF52(241),
	FF53(242),
	FF54(243),
	FF55(244),
	FF_OTHER(299),
	CHROME27_40(314),
	CHROME41(316),
	CHROME42(317),
	CHROME43(318),
	CHROME44(319),
	CHROME45(320),
	CHROME46(321),
	CHROME47(322),
	CHROME48(323),
	CHROME49(324),
	CHROME50(325),
	CHROME41_45(326),
	CHROME46_50(327),
	CHROME51(328),
	CHROME52(329),
	CHROME53(330),
	CHROME54(331),
	CHROME55(332),
	CHROME56(333),
	CHROME57(334),
	CHROME58(335),
	CHROME59(336),
	CHROME_OTHER(399),
	OPERA(400),
	SAFARI(500),
	CHROMIUM(600),
	NA(997),
	Q_ANDROID(998),
	OTHER(999);
	
	private int value;

	public final int getValue() {
		return value;
	}

	private BROWSER(int value) {
		this.value = value;
	}
	
	/**
	 * Maps a user agent string to a browser bucket. Null or empty gives NA, the exact text
	 * "Q_ANDROID" gives Q_ANDROID, and any parse failure (missing '.', non-numeric version) is
	 * caught and gives OTHER.
	 */
	public static BROWSER getInstance(String userAgent) {
		try {
			if (userAgent == null || userAgent.length() == 0) {
				return NA;
			} 
			String ua; 
			// Compared before trimming and lowercasing, so only the exact upper-case enum name
			// matches.
			if (userAgent.equals(Q_ANDROID.name())) {
				return Q_ANDROID;
			} else {
				ua = userAgent.trim().toLowerCase();
			}

			// IE
			// Mozilla/5,0 (compatible, MSIE 6,0; Windows NT 4,0)
			// in IE10, msie has been removed and Trident has been introduced
			// Mozilla/5,0 (compatible, MSIE 10,6; Windows NT 6,1; Win64; x64; Trident/6,0)
			// Mozilla/5,0 (Windows NT 10,0; WOW64; Trident/7,0; rv:11,0) like Gecko
			// Mozilla/5,0 (compatible, MSIE 10,6; Windows NT 6,1; Win64; x64; Trident/6,0)
			// Mozilla/4,0 (compatible, MSIE 7,0; Windows NT 5,1)
			// Mozilla/4,0 (compatible, MSIE 5,01; Windows NT 4,0)
			// IE11 doesn't report MSIE at all
			// Mozilla/5,0 (Windows NT 6,3; Trident/7,0; rv:11,0) like Gecko
			// Mozilla/5,0 (Windows NT 10,0; Win64; x64; XBOX; Xbox One) AppleWebKit/537,36 (KHTML, like Gecko) Chrome/46,0,2486,0 Safari/537,36 Edge/13,10586
			// Mozilla/5,0 (Windows NT 10,0; WOW64) AppleWebKit/537,36 (KHTML, like Gecko) Chrome/55,0,2883,87 Safari/537,36 Edge/15,15063
			int msieIndex = ua.indexOf("msie");
            if (msieIndex != -1) {
                // Skips "msie " (five characters), so "msie 7.0;" leaves "7.0;" and the text
                // before the first '.' is parsed as 7.
                ua = ua.substring(msieIndex+5);
                // A version with no '.' after it makes indexOf return -1, substring throws, and
                // the outer catch returns OTHER.
                switch(Integer.parseInt(ua.substring(0,ua.indexOf('.')))) {
                case 5: return IE5;
                case 6: return IE6;
                case 7: return IE7;
                case 8: return IE8;
                case 9: return IE9;
                case 10: return IE10;
                  default: return IE_OTHER;
                }
            } else {
            	// IE11 reports no "msie"; it is recognised by "rv:" together with "trident", e.g.
            	// "rv:11.0" parses as 11.
            	int rvIndex = ua.indexOf("rv:");
                if (rvIndex != -1 && ua.contains("trident")) {
                	ua = ua.substring(rvIndex+3);
                	switch(Integer.parseInt(ua.substring(0,ua.indexOf('.')))) {
                	case 11: return IE11;
                	default: return IE_OTHER;
                	}
                } else {
                	// Edge user agents also contain "chrome" and "safari", so this must run before
                	// the Safari and Chrome checks or Edge would be counted as Chrome.
                	int edgeIndex = ua.indexOf("edge/");
                    if (edgeIndex != -1) {
                        // Example: "edge/15.15063" leaves "15.15063", parses 15 and falls to
                        // IE_OTHER.
                        ua = ua.substring(edgeIndex+5);
                        switch(Integer.parseInt(ua.substring(0,ua.indexOf('.')))) {
                        case 12: return IE12_EDGE;
                        case 13: return IE13;
                          default: return IE_OTHER;
                        }
                    }
                }
            }

			// OPERA
            if (ua.indexOf("opera") != -1) {
            	return OPERA;
            }
            // newer Opera versions identify themselves as OPR
            if (ua.indexOf("opr/") != -1) {
            	return OPERA;
            }
            
            // SAFARI
            // Mozilla/5,0 (iPad; U; CPU OS 3_2_1 like Mac OS X; en-us) AppleWebKit/531,21,10 (KHTML, like Gecko) Mobile/7B405
            // CHROME also advertises Version/x,x and is not Safari
            // Mozilla/5,0 (Windows; U; Windows NT 6,0; en-US) AppleWebKit/533,20,25 (KHTML, like Gecko) Version/5,0,4 Safari/533,20,27
            // Chrome sends a webkit/safari advertisement, too
            // Mozilla/5,0 (Windows NT 6,0) AppleWebKit/536,6 (KHTML, like Gecko) Chrome/20,0,1092,0 Safari/536,6
            // Mozilla/5,0 (Windows NT 6,0) AppleWebKit/537,31 (KHTML, like Gecko) Chrome/26,0,1410,0 Safari/537,31
            // Mozilla/5,0 (Windows NT 6,1) AppleWebKit/537,36 (KHTML, like Gecko) Chrome/28,0,1468,0 Safari/537,36
            // Mozilla/5,0 (Windows; U; Windows NT 6,0; en-US) AppleWebKit/533,4 (KHTML, like Gecko) Chrome/5,0,375,125 Safari/533,4
            // CHROMIUM (another Chrome spinoff) mentions both Chrome and Safari
            // Mozilla/5,0 (X11; Linux x86_64) AppleWebKit/535,21 (KHTML, like Gecko) Ubuntu/11,10 Chromium/20,0,1132,47 Chrome/20,0,1132,47 Safari/535,21
            int safariIndex = ua.indexOf("safari");
            // Chrome and Chromium also advertise Safari, so Safari is only chosen when neither
            // name appears.
            if (safariIndex != -1 && ua.indexOf("chrome") == -1 && ua.indexOf("chromium") == -1) {
                return SAFARI;
            } 
            
            // CHROME
            // including CHROMIUM
            int chromeIndex = ua.indexOf("chrome");
            // The first "chrome" found may be inside "chromium/"; skipping seven characters then
            // lands on "um/...", parsing fails and the result is OTHER rather than a Chrome
            // bucket.
            if (chromeIndex != -1) {
            	ua = ua.substring(chromeIndex+7);
                switch(Integer.parseInt(ua.substring(0,ua.indexOf('.')))) {
                // Only the grouped constants are returned here; the single-version constants
                // CHROME41 to CHROME50 are never produced.
                case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: case 40: return CHROME27_40;
                case 41: case 42: case 43: case 44: case 45: return CHROME41_45;
                case 46: case 47: case 48: case 49: case 50: return CHROME46_50;
                case 51: return CHROME51;
                case 52: return CHROME52;
                case 53: return CHROME53;
                case 54: return CHROME54;
                case 55: return CHROME55;
                case 56: return CHROME56;
                case 57: return CHROME57;
                case 58: return CHROME58;
                case 59: return CHROME59;
                  default: return CHROME_OTHER;
                }
            } 
            
            // FF
            // Mozilla/35,0 (Windows NT 5,1; rv,9,2,16) Gecko/20110319 Firefox/3,6,16
            // Mozilla/5,001 (windows; U; NT4,0; en-US; rv,0,9,4) Gecko/20011128 Netscape6/6,2,1
            // NOTE: SeaMonkey also reports Firefox but is not counted as Firefox
            int firefoxIndex = ua.indexOf("firefox");
            if (firefoxIndex != -1 && ua.indexOf("seamonkey") == -1) {
            	// Skips "firefox/" (eight characters), so "firefox/52.0" parses as 52.
            	ua = ua.substring(firefoxIndex+8);
            	switch(Integer.parseInt(ua.substring(0,ua.indexOf('.')))) {
				case 15:case 16:case 17:case 18:case 19:case 20:case 21:case 22:case 23:case 24:case 25:case 26:case 27:case 28:case 29:case 30:case 31:case 32:case 33:case 34:case 35: return FF15_35;
				// Versions 36 to 45 map to the grouped constants, so FF36 to FF45 are never
				// returned.
				case 36:case 37:case 38:case 39:case 40: return FF36_40;
				case 41:case 42:case 43:case 44:case 45: return FF41_45;
				case 46: return FF46;
				case 47: return FF47;
				case 48: return FF48;
				case 49: return FF49;
				case 50: return FF50;
				case 51: return FF51;
				case 52: return FF52;
				case 53: return FF53;
				case 54: return FF54;
				case 55: return FF55;
				default: return FF_OTHER;
				}
            } 
            return OTHER;
		} catch (Exception e) {
			return OTHER;
		}
	}
	
	/**
	 * returns list of var inc commands for browser
	 * @return list of var inc lines
	 */
	public static List<String> getVarIncDescription() {
		List<String> result = new LinkedList<String>();
		
		result.add("text=\"Browser\";");
		result.add("title=\"Browser\";");
		result.add("labels=");
		for (BROWSER browser:BROWSER.values()) {
			// Each line pairs the numeric code with the constant name, e.g. 107 "IE11".
			result.add(String.format("%d \"%s\"", browser.value, browser.name()));
		}
		result.add(";");
		
		return result;
	}
	
	@Override
	public final String toString() {
		return this.name();
	}
	
    public static void main(String... args) {
         String foo = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.104 Safari/537.36 OPR/25.0.1614.63"; System.out.println(BROWSER.getInstance(foo));
     }
}
