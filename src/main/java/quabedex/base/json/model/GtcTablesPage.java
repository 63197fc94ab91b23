/*
 * Carries the GTC result type names, the chosen results and any error lines for one survey's table
 * menu. setErrors switches the header to an error report when it gets errors.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.UI_PAGE;

public class GtcTablesPage extends Base {
  private static final long serialVersionUID = -2002848179329569791L;
  
  private String mainHeader = "GTC Table Menu";

  
  /**
   * Enum constant names stored as strings, so type_html is "html".
   */
  private String type_html = GTC_RESULT.html.name();
  private String type_excel = GTC_RESULT.exceloutashtml.name();
  private String type_pdf = GTC_RESULT.printfilepdf.name();
  
  private List<String> err;
  private List<GTC_RESULT> results;
  private String survey;

  
  public GtcTablesPage(final String survey) {
    super(UI_PAGE.gtcselection);
    err = new LinkedList<>();
    results = new LinkedList<>();
    this.survey = survey;
  }
  
  public final void setResults(final List<GTC_RESULT> results) {
    this.results = results;
  }

  /**
   * A null or empty list keeps the current header. Once the header has switched to the error
   * report, nothing here switches it back.
   */
  public final void setErrors(final List<String> err) {
    this.err = err;
    if (err != null && !err.isEmpty()) {
      mainHeader = "GTC error report";
    }
  }

  
}
