package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.QuotaEntity;
import quabedex.base.enums.UI_PAGE;

/**
 * 
 *
 * To serialize a list of quota and let a user change the counters for quota with json
 */
public class ChangeQuotaPage extends Base {
	private static final long serialVersionUID = 6926410496575496330L;
	
	@SuppressWarnings("unused")
	private String title = "Quota management";

	@SuppressWarnings("unused")
	private String txtName = "Name";
	@SuppressWarnings("unused")
	private String txtDescription = "Description";
	@SuppressWarnings("unused")
	private String txtCurrent = "Current";
	@SuppressWarnings("unused")
	private String txtTarget = "Target";
	@SuppressWarnings("unused")
	private String txtSave = "Save";
	
	@SuppressWarnings("unused")
	private String survey;
	@SuppressWarnings("unused")
	private boolean fromSummary;

	/**
	 * Holds the live list; callers fill it through getQuotas().
	 */
	private List<QuotaEntity> quotas = new LinkedList<>();
	
	public ChangeQuotaPage() {
		super(UI_PAGE.changequota);
	}
	
	/**
	 * Set the current survey
	 * @param survey
	 */
	public final void setSurvey(String survey) {
		this.survey = survey;
	}
	
	/**
	 * Get the current list of quota
	 */
	public final List<QuotaEntity> getQuotas() {
		return this.quotas;
	}
	
	/**
	 * Sets the fromSummary flag; the argument is ignored, the flag always becomes true.
	 * @param value
	 */
	public final void setFromSummary(boolean value) {
		this.fromSummary = true;;
	}
}
