/*
 * Builds a script file from the header lines, an optional ID entry line, and then the footer
 * lines, in that order.
 */
package quabedex.base;

import java.io.File;

import quabedex.base.json.model.IDEntry;

public final class ScriptFileWriter {

	public final void save(String s) {
		LineBuffer lb = new LineBuffer();
		lb.addAllLines(this.headerScript);
		if (this.idEntry != null)
			lb.addLine(this.idEntry.toLine());
		lb.addAllLines(this.footerScript);
		try {
			File f = new File(s);
			// Any existing file is deleted before writing. Any failure is only printed as a stack
			// trace and is not passed to the caller.
			if (f.exists())
				f.delete();
			lb.writeFile(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IDEntry idEntry = null;
	public LineBuffer headerScript = new LineBuffer();
	public LineBuffer footerScript = new LineBuffer();

}
