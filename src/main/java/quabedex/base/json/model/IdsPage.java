/*
 * Bundles the labels and outcome of the respondent ID page for one survey: entries that failed, a
 * preload header, an upload result, all ID states, and success, validate, message, changed and
 * removed markers. The page starts as successful with an empty message. Handlers then record
 * failed entries, upload results and flags before the page is passed on.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.IDUploadResult;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.UI_PAGE;

public class IdsPage extends Base {
  private static final long serialVersionUID = 4296445182455260264L;

  private String mainHeader = "Respondent IDs";
  private String txt_add = "Add";
  private String txt_added = "Added";
  private String txt_add_ids = "Add IDs";

  private String txt_add_ids_info =
      "Here you can generated new IDs or upload your own list.";


  private String txt_alpha = "Alpha";
  private String txt_amount = "Amount";
  private String txt_change_info =
      "To change the state of this ID select a new one and press 'Save'.";

  private String txt_csv_select = "Select CSV";
  private String txt_csv_upload = "CSV Upload";
  private String txt_del = "Delete";

  private String txt_del_info =
      "Do you really want to delete this ID?<br>This is not deleting any data.";

  private String txt_del_ids = "Delete IDs";

  /**
   * The text holds <br> tags, so it is markup rather than plain text.
   */
  private String txt_del_ids_info =
      "Do you really want to delete all your ID information?" + "<br>Please commit by entering your login data."
          + "<br><br>This is not deleting any data.";

  private String txt_del_ids_type =
      "Please select which type of IDs you want to delete.";

  private String txt_edit = "Edit";
  private String txt_enter_login = "Please enter your login information.";
  private String txt_generator = "Generator";
  private String txt_id = "ID";
  private String txt_ids = "IDs";
  private String txt_ignored = "Ignored";

  private String txt_input_miss =
      "Please fill in all fields with positive numbers.";

  private String txt_input_invalid = "Input invalid";
  private String txt_merged = "Merged";
  private String txt_multis = "Multi IDs";
  private String txt_numeric = "Numeric";
  private String txt_oneperrow = "One ID per row";
  private String txt_preloads = "Preloads";
  private String txt_range_check = "Please check your range settings.";
  private String txt_rangefrom = "Range from";

  private String txt_range_size =
      "It's not possible to generate this amount of IDs within the given range.";
  private String txt_rangeto = "Range to";
  private String txt_singles = "Single IDs";
  private String txt_state = "State";
  private String txt_type = "Type";
  private String txt_upload_summary = "Upload summary";
  private String txt_validation_result = "Validation result";
  private String txt_invalid_states = "invalid ID states";

  private String buttonUpload = "Upload";
  private String selectFileMsg = "Please select a file.";
  private String uploadingFile = "Uploading file...";

  private String txtCompany = "Company";
  private String txtName = "Name";
  private String txtPassword = "Password";

  private String survey;
  /**
   * Stays null until the first addErrEntry, so a run with no failures leaves it null rather than
   * empty.
   */
  private List<IDEntry> errEntries;
  private String[] preloadHeader;
  private IDUploadResult uploadResult;
  /**
   * All IDSTATE constants in declaration order; values() gives a fresh array for each page.
   */
  private IDSTATE[] states = IDSTATE.values();
  private boolean success;
  private boolean validate;
  private String msg;
  /**
   * Boxed, so null stays distinct from true and false until setChanged or setRemoved is called.
   */
  private Boolean changed;
  private Boolean removed;

  public IdsPage(final String survey) {
    super(UI_PAGE.showids);
    this.survey = survey;
    msg = "";
    // success starts true; within this class only markUnsuccessful sets it false.
    success = true;
  }

  /**
   * Creates the list on first use and appends in call order; duplicate entries are kept.
   */
  public final void addErrEntry(final IDEntry id) {
    if (errEntries == null) {
      errEntries = new LinkedList<IDEntry>();
    }

    errEntries.add(id);
  }

  /**
   * Stores the array itself, so later changes to it show on the page.
   */
  public final void setPreloadHeader(final String[] header) {
    preloadHeader = header;
  }
  
  public final void markUnsuccessful(final boolean flag) {
    success = false;
  }

  
  public final void setMsg(final String msg) {
    this.msg = msg;
  }

  public final void enableValidate(final boolean validate) {
    this.validate = true;
  }

  
  public final void setChanged(final Boolean changed) {
    this.changed = changed;
  }

  public final void setRemoved(final Boolean removed) {
    this.removed = removed;
  }

  public final void setUploadResult(final IDUploadResult uploadResult) {
    this.uploadResult = uploadResult;
  }

}
