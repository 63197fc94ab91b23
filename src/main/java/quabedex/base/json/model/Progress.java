/*
 * Tracks one progress report: a random UUID id, a message starting at "Pending...", an optional
 * percent and a finished flag. Access to id, percent and message is synchronized on the instance.
 */
package quabedex.base.json.model;

import java.util.UUID;

import quabedex.base.enums.UI_PAGE;

public class Progress extends Base{
  private static final long serialVersionUID = 4782919094652197950L;
  private String id;
  private boolean finished;
  private String message;
  /**
   * Boxed, so it stays null until setPercent.
   */
  private Integer percent;
  private String txt_title;
  
  public Progress(final String title) {
    super(UI_PAGE.progress);
    this.txt_title = title;
    id = UUID.randomUUID().toString();
    message = "Pending...";
  }
  
  public synchronized final String getId() {
    return id;
  }
  
  public synchronized final void setId(final String id) {
    this.id = id;
  }
  
  public synchronized final void setPercent(final Integer percent) {
    this.percent = percent;
  }
  
  public synchronized final void setMessage(final String message) {
    this.message = message;
  }
  

  /**
   * Unlike the other setters, not synchronized.
   */
  public final void markFinished(final boolean flag) {
    finished = flag;
  }
}
