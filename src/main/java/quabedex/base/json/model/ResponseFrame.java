/*
 * Wraps a request's outcome in a shape picked by the constructor: a bare success flag, an error
 * with success left false, or data with success true.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class ResponseFrame implements Serializable
{
  private static final long serialVersionUID = -5604544539988284298L;
  @SuppressWarnings("unused")
  private RFError error;
  @SuppressWarnings("unused")
  private Object data;
  @SuppressWarnings("unused")
  private boolean success;
  @SuppressWarnings("unused")
  private Integer total;
  
  public ResponseFrame(boolean ok)
  {
    success = ok;
  }
  
  /**
   * A value typed as String binds here rather than to the Object constructor, so such a text
   * becomes an error and not data.
   */
  public ResponseFrame(String errorText)
  {
    error = new RFError(errorText);
  }

  public ResponseFrame(Object entity)
  {
    data = entity;
    success = true;
  }

  public final void setTotal(Integer total) 
  {
    this.total = total;
  }
}
