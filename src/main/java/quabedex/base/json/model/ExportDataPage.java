/*
 * Gathers what the data export page shows for one survey: labels, offer flags, dataset counts,
 * colmap lines and their modification time, database tables, export tags, an error log and
 * download state. The offer flags start true except offerSPSS; applyRights switches off those the
 * user lacks rights for, and setOfferSPSS sets the SPSS one. Colmap lines and the table map are
 * copied into new collections, while the lists passed to setExportTags and setErrLog are kept by
 * reference.
 */
package quabedex.base.json.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.LineBuffer;
import quabedex.base.User;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.enums.USERRIGHT;

public class ExportDataPage extends Base {
  private static final long serialVersionUID = -8275388472992694214L;

  private String mainHeader = "Data and export options";

  private String headerColmap = "Variables";
  private String headerVarInc = "GESStabs var.inc";
  private String headerNativeData = "Native Data";

  private String colmapMissing = "... missing colmap.lst";

  private String colmapLastModified;

  private VarIncSettings varIncSettings;
  /**
   * Dataset counts per outcome, each set by its own setter; zero until then.
   */
  private int numCompleted;
  private int numCancelled;
  private int numIgnored;

  private String titleOpnDownload = "Open questions and media export";
  private String txtAddVariables = "Add other variables";
  private String txtExcludeCases = "Exclude cases from previous exports";
  private String txtFeatureNA = "This feature is not available with cancelled data.";
  private String txtInsertDescription = "Enter description here.";
  private String txtDBContent = "Database tables";
  private String txtReloadDBs = "Reload DBs";
  private String txtRememberCases = "Remember cases for future exclusions";
  private String txtType = "Type";
  
  private String enc_utf8 = "UTF-8";
  /**
   * applyRights can only turn offerColmap, offerVarinc and offerDownloadTable off; nothing in this
   * class turns them back on.
   */
  private boolean offerColmap = true;
  private boolean offerDownloadTable = true;
  private boolean offerNativeData = true;
  private boolean offerSPSS;
  private boolean offerVarinc = true;
  
  private String ascii = "ASCII";
  private String audio = "AUDIO";
  private String cancelled = "Cancelled";
  private String completed = "Completed";
  private String csv = "CSV";
  private String textcsv = "Text as CSV";
  private String ignored = "Ignored";
  private String misc = "MISC";
  private String num = "# Datasets";
  private String opn = "OPN";
  private String textopn = "Text as OPN";
  private String photo = "PHOTO";
  private String rescue = "Rescue data";
  private String spss = "SPSS";
  private String video = "VIDEO";
  private String refresh = "refresh datasets";
  private String rebuild = "rebuild datasets";
  
  /**
   * The text holds a <br> tag, so it is markup rather than plain text.
   */
  private String txtNoGTC = "If you want to use this function, you have to connect Q. with the GESS tabs GTC program.<br>"
      + "Check qonline.cfg for a correct path to your GTC installation and restart Q.";
  
  private boolean triggerDownload;
  private String downloadTmpFile;
  private String survey;
  private java.util.Map<Integer,List<String>> dbTables;

  /**
   * Starts empty so the log is not null until setErrLog replaces it.
   */
  private List<String> errLog = new LinkedList<>();
  private List<String> colmap;
  private List<String> exportTags;

  public ExportDataPage(final String survey) {
    super(UI_PAGE.exportdata);
    this.survey = survey;
    // exportTags starts empty, while colmap and dbTables stay null until their setters run.
    exportTags = new LinkedList<>();
  }

  /**
   * A null buffer sets colmap to null; otherwise each line from toArray is added to a new list, so
   * the page keeps its own list apart from the buffer.
   */
  public final void setColmap(final LineBuffer colmap) {
    if (colmap == null) {
      this.colmap = null;
    }
    else {
      this.colmap = new LinkedList<>();
      for (String linz : colmap.toArray()) {
        this.colmap.add(linz);
      }
    }
  }

  
  /**
   * A null date gives "-"; otherwise the format is two-digit day and month, four-digit year and
   * 24-hour time with seconds, using the default time zone. A new formatter is built on each call.
   */
  public final void setColmapLastModified(Date date) {
    if (date == null) {
      this.colmapLastModified = "-";
    }
    else {
      this.colmapLastModified = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }
  }
  
  /**
   * An empty map returns early and leaves dbTables as it was, null if never set. Otherwise a
   * shallow HashMap copy is stored, so the inner lists are still shared with the caller.
   */
  public final void setDbTables(final java.util.Map<Integer,List<String>> tables) {
    if (tables.isEmpty()) {
      return;
    }
    
    this.dbTables = new HashMap<>(tables);
  }
  
  public final void setExportTags(List<String> exportTags) {
    this.exportTags = exportTags;
  }

  public final void setOfferSPSS(boolean flag) {
    offerSPSS = flag;
  }

  
  public final void setVarIncSettings(final VarIncSettings varIncSettings) {
    this.varIncSettings = varIncSettings;
  }
  
  public final void setNumCompleted(int value) {
    numCompleted = value;
  }
  
  public final void setNumCancelled(int value) {
    numCancelled = value;
  }

  public final void setNumIgnored(int value) {
    numIgnored = value;
  }
  
  
  
  /**
   * Only removes offers: without editsurvey, the colmap and var.inc offers go off; without
   * exportdata, the download table goes off. A later call for a user with more rights does not
   * restore them.
   */
  public final void applyRights(final User user) {
    if (!user.hasRight(USERRIGHT.editsurvey)) {
      offerColmap = false;
      offerVarinc = false;
    }
    
    if (!user.hasRight(USERRIGHT.exportdata)) {
      offerDownloadTable = false;
    }
  }
  
  public final void setTriggerDownload(final boolean triggerDownload) {
    this.triggerDownload = triggerDownload;
  }
  
  
  public final void setDownloadTmpFile(final String file) {
    downloadTmpFile = file;
  }
  
    /**
     * Stores the caller's list itself, replacing the empty default.
     */
    public final void setErrLog(final List<String> errLog) { 
	  this.errLog = errLog;
  }
}
