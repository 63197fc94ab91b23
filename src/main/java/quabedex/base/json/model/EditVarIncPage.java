/*
 * Holds the labels, info message, CSS class and current lines of the var.inc editing page, plus
 * download state and a VarIncSettings. Callers build it with optional lines, may later swap them
 * in with replaceVarinc, pick the message style with applyMsgStyle, and set the download flag and
 * temporary file name before the page is passed on.
 */
package quabedex.base.json.model;

import java.util.LinkedList;

import quabedex.base.Ressources;
import quabedex.base.CSS_CLASS;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.UI_PAGE;

public class EditVarIncPage extends Base {
  private static final long serialVersionUID = -1272886599950353095L;
  private String mainHeader = "Edit GESStabs var.inc";

  private String infoMessage = "Here you can generate and/or edit GESStabs var.inc.";
  private String filename = "var.inc";
  /**
   * Starts as the title-info class; applyMsgStyle may replace it with the error or warning class.
   */
  private String infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);

  /**
   * Never null after construction, and empty until a non-empty array is handed in.
   */
  private LinkedList<String> varinc;

  private String startingDownloadMsg = "Download is starting.";
  private String buttonRebuild = "Rebuild & Save";
  private String buttonDownload = "Download";
  private String buttonUpload = "Upload";
  private String varincMissing = "... missing var.inc";
  
  private String fileUploadMsg= "Do you really want to upload a file and replace the contents of a possibly existing one?";
  private String selectFileMsg = "Please select a file.";
  private String uploadingFile = "Uploading file...";

  private boolean triggerDownload;
  private String downloadTmpFile;
  private VarIncSettings varIncSettings;
  

  /**
   * Passes null on, so the line list starts empty.
   */
  public EditVarIncPage() {
    this(null);
  }

  
  
  public EditVarIncPage(String[] lines) {
    super(UI_PAGE.editvarinc);
    
    varinc = new LinkedList<>();
    replaceVarinc(lines);//keeps linked list empty if null was handed over
    
    // Made here so varIncSettings is not null unless setVarIncSettings later passes null.
    varIncSettings = new VarIncSettings();
  }
  
  
  
  /**
   * A null or empty array returns early and keeps the current lines instead of clearing them.
   * Otherwise the list is cleared and refilled in array order, so ["a","b"] over ["x"] leaves
   * ["a","b"].
   */
  public final void replaceVarinc(final String[] lines) {
    if (lines == null || lines.length==0) {
      return;
    }
    else {
      varinc.clear();
      for (final String line : lines) {
        varinc.add(line);
      }
    }
  }

  
  public final void setInfoMessage(final String string) {
    infoMessage = string;
  }
  
  /**
   * ERROR and WARNING get their own CSS classes; every other MSG_TYPE falls back to the title-info
   * class, the same value the page starts with.
   */
  public final void applyMsgStyle(MSG_TYPE style) {
    switch (style) {
      case ERROR: {
        infoCss = Ressources.cssClassName(CSS_CLASS.ERROR_MSG);
        return;
      }
      
      case WARNING: {
        infoCss = Ressources.cssClassName(CSS_CLASS.WARNING_MSG);
        return;
      }
      
      default: {
        infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
        return;
      }
    }
  }
  
  public final void setTriggerDownload(final boolean triggerDownload) {
    this.triggerDownload = triggerDownload;
  }

  public final void setDownloadTmpFile(final String file) {
    downloadTmpFile = file;
  }
  
  public final void setVarIncSettings(final VarIncSettings varIncSettings) {
    this.varIncSettings = varIncSettings;
  }

}
