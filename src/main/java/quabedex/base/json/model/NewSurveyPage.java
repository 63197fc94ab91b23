/*
 * Carries the labels, available model names and entered name, title and model of the create-survey
 * page, with a message and a success flag. Models start as an empty list and grow with each
 * addModels call.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

public class NewSurveyPage extends Base {
  private static final long serialVersionUID = 8880577114955021716L;
  private String mainHeader = "Survey management";
  private List<String> models;

  private String tableHeader = "Create new survey";
  private String txtButton = "Create";
  /**
   * Only a text; nothing in this class checks names against it.
   */
  private String txtCharRestriction =
      "Please only use a-z A-Z 0-9 without any spaces.";
  private String txtImport = "Import";
  private String txtImportInfo = "Here you can import a Q. Project File.";
  private String txtModel = "Use model";
  private String txtName = "Name";
  private String txtNew = "New";
  private String txtPreview = "Preview";
  private String selectFileMsg = "Please select a Q. Project File (.qp) to import.";
  private String txtTitle = "Title";
  private String txt_select_file="Select file.";
  private String uploadingFile = "Uploading file...";

  private String name;
  private String title;
  private String model;
  private String msg;
  private boolean success;

  public NewSurveyPage() {
    super(UI_PAGE.newsurvey);
    models = new LinkedList<>();
    msg = "";
  }

  /**
   * Appends every element in order, duplicates included, so adding the same list twice doubles it.
   * A null argument makes addAll throw NullPointerException.
   */
  public final void addModels(final List<String> models) {
    this.models.addAll(models);
  }

  /**
   * Returns the live list, so a caller's changes show on the page.
   */
  public final List<String> getModels() {
    return models;
  }

  public final void setName(final String value) {
    name = value;
  }

  public final void setTitle(final String value) {
    title = value;
  }

  public final void setModel(final String model) {
    this.model = model;
  }

  public final void setMsg(final String msg) {
    this.msg = msg;
  }

  public final boolean isSuccess() {
    return success;
  }

  public final void setSuccess(final boolean success) {
    this.success = success;
  }

}
