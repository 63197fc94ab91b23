/*
 * Holds four on/off flags that the constructor reads from a properties file and save writes back,
 * both at the path configPath builds. The constructor sets every flag to true before it reads, so
 * an early return or a failure leaves them all on.
 */
package quabedex.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reporting sheets of a survey (surveyconfig.cfg): quota summary, statistics, GTC tables and
 * overview. A missing file or key leaves the sheet on; only the exact value "no" turns it off.
 */
public final class SummaryConfig {

	public boolean quota;

	public boolean stats;

	public boolean tables;

	public boolean overview;


	public SummaryConfig(String prog, String instDir) {
		this.quota = true;
		this.stats = true;
		this.tables = true;
		this.overview = true;
		// Gives instDir/prog/surveyconfig.cfg; note that save takes its arguments in the opposite
		// order, (instDir, prog).
		File file = new File(configPath(instDir, prog));
		if (!file.exists()) {
			return;
		}
		try {
			FileInputStream strIn = new FileInputStream(file);
			Properties props = new Properties();
			props.load(strIn);
			strIn.close();
			// The comparison is case sensitive, so "NO" or "yes" both keep the flag on.
			this.quota = !"no".equals(props.getProperty("quota"));
			this.stats = !"no".equals(props.getProperty("stats"));
			this.tables = !"no".equals(props.getProperty("tables"));
			this.overview = !"no".equals(props.getProperty("overview"));
		} catch (Exception ex) {
			// A failure while opening or loading is only printed and leaves the flags true.
			ex.printStackTrace();
		}
	}


	private static String configPath(String instDir, String prog) {
		return instDir + "/" + prog + "/surveyconfig.cfg";
	}


	public final void save(String instDir, String prog) {
		String path = configPath(instDir, prog);
		File file;
		// The old file is removed before four lines of yes or no are written, and the constructor
		// reads "no" back as false.
		if ((file = new File(path)).exists()) {
			file.delete();
		}
		LineBuffer buf = new LineBuffer();
		buf.addLine("quota=" + yesNo(quota));
		buf.addLine("stats=" + yesNo(stats));
		buf.addLine("tables=" + yesNo(tables));
		buf.addLine("overview=" + yesNo(overview));
		try {
			buf.writeFile(path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	private static String yesNo(boolean flag) {
		return flag ? "yes" : "no";
	}

	public final boolean isQuota() {
		return quota;
	}

	public final boolean isStats() {
		return stats;
	}

	public final boolean isTables() {
		return tables;
	}

	public final boolean isOverview() {
		return overview;
	}
}
