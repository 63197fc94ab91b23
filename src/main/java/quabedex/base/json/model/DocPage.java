package quabedex.base.json.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

/**
 * 
 *
 * To serialize files from support folder
 *
 */
public class DocPage extends Base {
	private static final long serialVersionUID = -277491846591650213L;

	@SuppressWarnings("unused")
	private String mainHeader = "Support files";
	@SuppressWarnings("unused")
	private String readme = "ReadMe";
	@SuppressWarnings("unused")
	private String helpfiles = "Help files";
	@SuppressWarnings("unused")
	private String webcontent = "Web content";
	
	@SuppressWarnings("unused")
	private List<String> files = new LinkedList<>();
	
	public DocPage() {
		super(UI_PAGE.doc);
	}

	/**
	 * Adds the names of all files directly inside the given folder
	 * @param subfolder
	 */
	public final void collectFiles(File subfolder) {
		if (!subfolder.exists())
			return;
		for (File file : subfolder.listFiles()) {
			if (file.exists() && file.isFile())
				files.add(file.getName());
		}
	}
}
