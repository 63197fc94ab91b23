/*
 * Wraps an error text for a response frame; the code field is never set here, so it stays null.
 */
package quabedex.base.json.model;

import java.io.Serializable;

class RFError implements Serializable 
{
  private static final long serialVersionUID = 7351673701097782523L;
  @SuppressWarnings("unused")
  private String errorText;
  @SuppressWarnings("unused")
  private Integer code;
  
  RFError(String errorText)
  {
    this.errorText = errorText;
  }
}
