/*
 * Pairs a user id with a table file name for the table-assign page. The File constructor also
 * records whether the file exists, while the string constructor leaves tabExists false.
 */
package quabedex.base.json.model;

import java.io.File;

import quabedex.base.enums.UI_PAGE;

public class GtcTableAssign extends Base {
  private static final long serialVersionUID = -8566588567092692037L;
  public String userId;
  public String tabFilename;
  public boolean tabExists;
  
  public GtcTableAssign(final String userId, final String tabName) {
    super(UI_PAGE.tableassign);
    this.userId = userId;
    this.tabFilename = tabName;
  }
  
  public GtcTableAssign(String user, File tab) {
    super(UI_PAGE.tableassign);
    userId = user;
    tabFilename = tab.getName();
    tabExists = tab.exists();
  }
  
  @Override
public String toString() {
    // String.valueOf turns a null user id into "null"; "u1" with "t.tab" gives "u1 t.tab".
    return new StringBuilder(String.valueOf(userId)).append(" ").append(tabFilename).toString();
  }

}
