/*
 * Holds settings for a list lookup: a result limit, matching and duplicate options, a source file,
 * an attribute name, and German header and no-result texts, each exposed through a read-only
 * getter.
 */
package quabedex.base.json.model;

import java.io.Serializable;

/**
 * 
 *
 * Configuration item for 'Q. lists'
 */
public class Datalist implements Serializable {
	private static final long serialVersionUID = 6290627980406462774L;

	/**
	 * The defaults hold unless something replaces the private fields, because the class offers
	 * getters only. Only file starts null.
	 */
	private Integer limit = 3;
	private Boolean matchFromLineStart = false;
	private Boolean duplicates = false;
	private String file;
	private String attr = "text";
	private String txtHead1 = "Eingabe:";
	private String txtHead2 = "Ihre Auswahl:";
	private String txtNoResult = "Keine Suchergebnisse!";

	
	public final Integer getLimit() {
		return limit;
	}

	public final Boolean getDuplicates() {
		return duplicates;
	}

	public final Boolean getMatchFromLineStart() {
		return matchFromLineStart;
	}

	public final String getFile() {
		return file;
	}

	public final String getAttr() {
		return attr;
	}

	public final String getTxtHead1() {
		return txtHead1;
	}

	public final String getTxtHead2() {
		return txtHead2;
	}

	public final String getTxtNoResult() {
		return txtNoResult;
	}
}
