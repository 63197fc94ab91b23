/*
 * Error page model that collects log lines in insertion order under a fixed "Info" header.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

public class ErrorPage extends Base {
  private static final long serialVersionUID = 8880577114955021716L;
  private String mainHeader = "Info";
  private List<String> log;  

  public ErrorPage() {
    super(UI_PAGE.error);
    log = new LinkedList<String>();
  }

  
  /**
   * Appends as given; duplicates and nulls are kept.
   */
  public final void addLog(final String value) {
    log.add(value);
  }
  

}
