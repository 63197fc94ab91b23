/*
 * Holds three per-program ID-list settings and reads them from, or writes them to, an
 * idproperties.cfg file in the program's folder under the install directory. The first constructor
 * loads the file in Properties format, the second takes the values directly, and save writes them
 * back with the flags as yes or no.
 */
package quabedex.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Configuration properties for the ID list (testMode etc).
 *
 */
public final class IdConfig {

	/**
	 * For testing. True: id is generated from lfdcount.
	 */
	public boolean testMode;

	/**
	 * If true, accept unknown ids.
	 */
	public boolean acceptUnknown;

	/**
	 * Parameter name in url (default is: respid)
	 */
	public String urlName;


	public IdConfig(String prog, String instDir) {
		String path;
		FileInputStream strIn;
		Properties props;
		String sval;

		// Defaults are set before loading, so a missing or unreadable file leaves testMode and
		// acceptUnknown false and urlName "respid"; the exception is only printed.
		this.urlName = "respid";
		this.testMode = false;
		this.acceptUnknown = false;
		path = configPath(instDir, prog);
		try {
			strIn = new FileInputStream(path);
			props = new Properties();
			props.load(strIn);
			strIn.close();
			// Only the exact value "yes" turns a flag on; "Yes" or "true" leave it false.
			if (((sval = props.getProperty("testMode")) != null) && sval.equals("yes")) {
				this.testMode = true;
			}
			if (((sval = props.getProperty("acceptUnknown")) != null) && sval.equals("yes")) {
				this.acceptUnknown = true;
			}
			this.urlName = props.getProperty("urlName");
			if (this.urlName == null) {
				this.urlName = "respid";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public IdConfig(boolean testMode, boolean acceptUnknown, String urlName) {
		this.testMode = testMode;
		this.acceptUnknown = acceptUnknown;
		this.urlName = urlName;
	}


	/**
	 * Example: instDir "/opt/q" and prog "s1" give "/opt/q/s1/idproperties.cfg"; a null instDir
	 * becomes the text "null" through String.valueOf.
	 */
	private static String configPath(String instDir, String prog) {
		StringBuilder sb;

		sb = new StringBuilder(String.valueOf(instDir));
		sb.append("/");
		sb.append(prog);
		sb.append("/idproperties.cfg");
		return sb.toString();
	}


	public final void save(String instDir, String prog) {
		LineBuffer buf;
		String path;
		File file;

		path = configPath(instDir, prog);
		// The existing file is removed first and the three lines are written fresh; a write
		// failure is only printed.
		if ((file = new File(path)).exists()) {
			file.delete();
		}
		buf = new LineBuffer();
		buf.addLine("testMode=" + IdConfig.yesNo(testMode));
		buf.addLine("acceptUnknown=" + IdConfig.yesNo(acceptUnknown));
		buf.addLine("urlName=" + this.urlName);
		try {
			buf.writeFile(path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	private static String yesNo(boolean flag) {
		String result;

		result = "yes";
		if (!flag) {
			result = "no";
		}
		return result;
	}
}
