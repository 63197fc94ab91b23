/*
 * Builds the reporting setup page from fixed label texts, a message and three lists that the add
 * methods fill: GTC table assignments, reporting sheet settings and GTC file names. Whether the
 * page is editable comes from the build flags at construction. The reload flag starts off until
 * requestReload turns it on.
 */
package quabedex.base.json.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.BuildFlags;
import quabedex.base.enums.UI_PAGE;

public class ReportingSetupPage extends Base
{
  private String mainHeader = "Reporting setup";
  private String headerRepSettings = "Accessible reporting sheets";
  private String headerSpecificTables = "Login specific GTC tables";
  private String headerGtcFiles = "GTC files";
  private boolean reloadMenu;
  private boolean editable;
  private String msg;

  private String buttonSave = "Save";
  private String buttonUpload = "Upload";
  private String fileUploadMsg = "Do you really want to upload a file and replace the contents of a possibly existing one?";
  private String selectFileMsg = "Please select a file.";
  private String txt_select_files = "Select file(s).";
  private String uploadingFile = "Uploading file...";
  
  
  private LinkedList<GtcTableAssign> tabAssign;
  private LinkedList<ReportingSetting> repSettings;
  private List<String> gtcFiles;

  private static final long serialVersionUID = 8084257017421024858L;

  public ReportingSetupPage()
  {
    super(UI_PAGE.reportingsetup);
    reloadMenu = false;
    tabAssign = new LinkedList<>();
    repSettings = new LinkedList<>();
    gtcFiles = new LinkedList<>();
    
    // Editable only in a client build, and no method here changes this later.
    editable = BuildFlags.isClientBuild();
  }

  public final void addGtcFileNames(List<File> gtcFiles)
  {
    // Keeps only each file's last name component, so a file at /data/a.gtc adds "a.gtc"; duplicate
    // names are kept.
    for(File f: gtcFiles) {
      this.gtcFiles.add(f.getName());
    }    
  }

  public final void addTabAssign(String key, File f)
  {
    tabAssign.add(new GtcTableAssign(key,f));
  }

  public final void addRepSetting(String type, boolean activated)
  {
    repSettings.add(new ReportingSetting(type, activated));
  }

  public final void setMsg(String msg)
  {
    this.msg = msg;
  }

  public final void requestReload(boolean yes)
  {
    // Turns the reload flag on, and no method here turns it off again.
    reloadMenu = true;
  }

}
