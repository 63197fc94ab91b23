package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.IDSTATE;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * 
 *
 * This class maps the model for a simple request to read in an AJAX request
 * from a DataTables plugin (query per POST).
 */
public class DataTablesRequest implements Serializable {
	private static final long serialVersionUID = 337978201685125243L;

	private Integer draw;
	private Integer start;
	private Integer length;
	private String searchValue;
	private Boolean searchRegex;
	
	//custom
	private Boolean single;
	private Boolean multi;
	private IDSTATE state;
	private Integer recordsTotal;
	private Integer recordsFiltered;
	private List<List<String>> data = new LinkedList<>();
	private String error;
	
	/**
	 * Reads the used request parameters.
	 * @param query
	 */
	public DataTablesRequest(Map<String, String[]> query) {
		draw = parseInteger(query.get("draw"));
		start = parseInteger(query.get("start"));
		length = parseInteger(query.get("length"));
		String[] tmp = query.get("search[value]");
		searchValue = tmp == null ? null : tmp[0];
		searchRegex = parseBoolean(query.get("search[regex]"));
		
		//custom
		single = parseBoolean(query.get("single"));
		multi = parseBoolean(query.get("multi"));
		try {
			state = IDSTATE.valueOf(query.get("state")[0]);
		} catch (Exception ex) {
			//missing or unknown state
			state = null;
		}
	}
	
	/**
	 * For attributes received from POST or GET
	 * @param val
	 */
	private static Boolean parseBoolean(String[] val) {
		//request parameters only arrive as strings
		if (val == null)
			return false;
		// Only the first value counts, compared without regard to case.
		return val[0].toLowerCase().equals("true");
	}
	
	/**
	 * For attributes received from POST or GET
	 * @param val
	 */
	private static Integer parseInteger(String[] val) {
		Integer value = null;
		try {
			// Catches a null array as well as non-numeric text.
			value = Integer.parseInt(val[0]);
		} catch (Exception ex) {
			//missing or invalid number stays null
		}
		return value;
	}

	/**
	 * Add a row based on a case.
	 * Multi entries: add 'multi' as attribute.
	 * Single entries: add the current 'state' of the entry.
	 */
	public final void addRow(String[] preloads, IDEntry entry) {
		if (entry == null)
			return;
		List<String> row = new LinkedList<>();
		row.add(entry.id);
		//...1 = multi entry or not?
		String multi;
		if (entry.isMulti())
			row.add(multi = "M");
		else
			row.add(multi = "S");
		String multiAttr;
		if (entry.isMulti()) {
			multiAttr = "multi";
			multi = "";
		} else {
			multiAttr = "";
			// The state name is read even for multi entries, for the cstate attribute, so
			// entry.state must not be null.
			multi = entry.state.name(); //...2 = state icon
		}
		row.add(multi);
		row.add("<div "
				+ "class='buttons' "
				+ "qid='" + SurveyRequestHandler3.escapeHtml(entry.id) + "' "
				+ multiAttr + " "
				+ "cstate='" + entry.state.name() + "'"
				+ "></div>"); //...3 = action buttons
		
		//preloads, skipping the first given name
		if (preloads != null && preloads.length > 1) {
			for (int i = 1; i < preloads.length; i++) {
				String rawVal = entry.getPreloads().get(preloads[i]);
				if (rawVal == null)
					rawVal = "";
				row.add(rawVal);
			}
		}
		data.add(row);
	}
	
	public final void setRecordsTotal(Integer total) {
		this.recordsTotal = total;
	}

	public final void setRecordsFiltered(Integer total) {
		this.recordsFiltered = total;
	}
	
	public final Integer getStart() {
		return this.start;
	}
	
	public final Integer getLength() {
		return this.length;
	}
	
	public final String getSearchValue() {
		return this.searchValue;
	}
	
	public final Boolean getSingle() {
		return this.single;
	}

	public final Boolean getMulti() {
		return this.multi;
	}
	
	public final IDSTATE getState() {
		return this.state;
	}
}
