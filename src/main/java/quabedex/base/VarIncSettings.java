/*
 * Holds the options for building a variable include file: output type, encoding, HTML removal,
 * system comments and the language resource file, plus whether such a file already exists and when
 * it was last changed. Being Serializable, an instance can be written and read back as one object
 * with Java serialization.
 */
package quabedex.base;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class VarIncSettings implements Serializable {

	private static final long serialVersionUID = -6130832836012279805L;

	private LinkedList<String> lrsFiles;

	private Ressources.VARINC_TYPE type;
	private boolean deleteHTML;
	private String encoding;
	private boolean writeComments;
	private String languageRessourceFile;

	private String lrsLabel;
	private boolean varIncExists;
	private String varIncLastModified;

	private String txtType = "Type";
	private String txtLanguage = "Language";
	private String txtRemoveHTML = "Remove HTML";
	private String txtWriteComments = "System comments";

	private String txtSettings = "Settings";

	private String txtRebuild = "Do you really want to rebuild the file and replace the contents of a possibly existing one?";

	private LinkedList<String> types;

	public VarIncSettings() {
		lrsFiles = new LinkedList<String>();

		// Lists every VARINC_TYPE name in declaration order.
		types = new LinkedList<String>();
		for (Ressources.VARINC_TYPE t : Ressources.VARINC_TYPE.values())
			types.add(t.name());

		// Defaults: UTF-8, LEGACY type, HTML kept and comments written.
		encoding = "UTF-8";
		type = Ressources.VARINC_TYPE.LEGACY;

		deleteHTML = false;
		writeComments = true;

		// Goes through the setter so the label is derived for the default as well.
		setLanguageRessourceFile(null);
	}

	public void addLrsFile(String lrsFile) {
		lrsFiles.add(lrsFile);
	}

	public void clearLrsFiles() {
		lrsFiles.clear();
	}

	public boolean isDeleteHTML() {
		return deleteHTML;
	}

	public void setDeleteHTML(boolean deleteHTML) {
		this.deleteHTML = deleteHTML;
	}

	public boolean isWriteComments() {
		return writeComments;
	}

	public void setWriteComments(boolean writeComments) {
		this.writeComments = writeComments;
	}

	public String getLanguageRessourceFile() {
		return languageRessourceFile;
	}

	public void setLanguageRessourceFile(String languageRessourcesFile) {
		this.languageRessourceFile = languageRessourcesFile;

		// A null or empty file name shows as "Native script" in the label.
		lrsLabel = (languageRessourcesFile != null && languageRessourcesFile.length() != 0) ? languageRessourcesFile : "Native script";
	}

	public Ressources.VARINC_TYPE getType() {
		return type;
	}

	public void setType(Ressources.VARINC_TYPE type) {
		this.type = type;
	}

	public boolean isVarIncExists() {
		return varIncExists;
	}

	public void setVarIncExists(boolean varIncExists) {
		this.varIncExists = varIncExists;
	}

	public String getVarIncLastModified() {
		return varIncLastModified;
	}

	public void setVarIncLastModified(Date d) {
		// Stores a day.month.year hours:minutes:seconds string, or "-" when no date is given.
		varIncLastModified = (d != null) ? (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(d) : "-";
	}

}
