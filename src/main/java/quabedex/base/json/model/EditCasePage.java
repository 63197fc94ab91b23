/*
 * Carries one case for the edit-case view: the survey, the lfd, a map from variable names to
 * contents, and flags for success and editability, filled through setters after construction.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.enums.UI_PAGE;

public class EditCasePage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;
	
	@SuppressWarnings("unused")
	private String mainHeader = "Edit case";
	@SuppressWarnings("unused")
	private String txtVariable = "Variable";
	@SuppressWarnings("unused")
	private String txtContent = "Content";
	
	@SuppressWarnings("unused")
	private String lfd;
	@SuppressWarnings("unused")
	private String msg;
	@SuppressWarnings("unused")
	private String survey;
	@SuppressWarnings("unused")
	private boolean success;
	@SuppressWarnings("unused")
	private boolean editable;
	@SuppressWarnings("unused")
	private Map<String, String> variables;

	public EditCasePage(String form, String lfd) {
		super(UI_PAGE.editcase);
		this.survey = form;
		this.lfd = lfd;
		// A new page starts as successful with an empty variable map. setSuccess can only turn
		// success off.
		this.success = true;
		this.variables = new HashMap<>();
	}
	
	public final void putVariable(String name, String value) {
		// The HashMap keeps one value per name, so putting the same variable twice keeps only the
		// second value, and entry order is not preserved.
		this.variables.put(name, value);
	}
	
	public final void setMsg(String msg) {
		this.msg = msg;
	}
	
	/**
	 * The argument is ignored; marks the page as unsuccessful.
	 * @param success
	 */
	public final void setSuccess(boolean success) {
		this.success = false;
	}
	
	public final void setEditable(boolean editable) {
		this.editable = editable;
	}
}
