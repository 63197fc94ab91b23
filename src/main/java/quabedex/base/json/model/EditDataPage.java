/*
 * Collects the datasets of one survey for the edit-data view, keyed by their plain lfd, together
 * with the view's labels and its message and title fields. The survey given to the constructor is
 * also the second argument of each lfd encoding in addDataset. Because the constructor sets it, it
 * is already in place before any dataset is added.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.DataIdentifier;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.misc.LicenseCrypto;

public class EditDataPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;
	
	@SuppressWarnings("unused")
	private String mainHeader = "Edit data";
	@SuppressWarnings("unused")
	private String msg;
	@SuppressWarnings("unused")
	private String survey;
	@SuppressWarnings("unused")
	private String title;
	@SuppressWarnings("unused")
	private Map<String, DataIdentifier> datasets;
	@SuppressWarnings("unused")
	private String txtBreaks = "Breaks";
	@SuppressWarnings("unused")
	private String txtCase = "Case";
	@SuppressWarnings("unused")
	private String txtClose = "Cancel";
	@SuppressWarnings("unused")
	private String txtConfirm = "Yes, I'm sure.";
	@SuppressWarnings("unused")
	private String txtDelete = "Delete";
	@SuppressWarnings("unused")
	private String txtDeleteCase = "Delete case";
	@SuppressWarnings("unused")
	private String txtDeleteCaseRequest = "Do you really want to delete this case?<br>This includes removing logging entries (statistics) and "
			+ "back counting of quota.";
	@SuppressWarnings("unused")
	private String txtEdit = "Edit";
	@SuppressWarnings("unused")
	private String txtNoDataAvailable = "Available datasets";
	@SuppressWarnings("unused")
	private String txtPrint = "Print";
	@SuppressWarnings("unused")
	private String txtRespid = "RespID";
	@SuppressWarnings("unused")
	private String txtSave = "Save";
	@SuppressWarnings("unused")
	private String txtSearch = "Search";
	@SuppressWarnings("unused")
	private String txtStart = "Start";
	@SuppressWarnings("unused")
	private String txtStatus = "Status";
	@SuppressWarnings("unused")
	private String txtView = "View";

	public EditDataPage(String form) {
		super(UI_PAGE.editdata);
		this.survey = form;
		this.datasets = new HashMap<>();
	}

	/**
	 * Stores the dataset under its plain lfd; the dataset itself gets the encoded one
	 * @param data
	 */
	public final void addDataset(DataIdentifier data) {
		// The plain lfd is saved before the field is overwritten; otherwise the map key would be
		// the encoded value.
		final String plainLfd = data.lfd;
		// This changes the caller's DataIdentifier: after the call its lfd holds the result of
		// LicenseCrypto.encryptPair over the old lfd and the survey.
		data.lfd = LicenseCrypto.encryptPair(data.lfd, this.survey);
		// A later dataset with the same plain lfd replaces the earlier one in the HashMap.
		this.datasets.put(plainLfd, data);
	}
}
