package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Erzeugt abhaengig von den uebergebenen Filternm ein FileFilter fuer das Backup einer
 * Umfrage<br>
 * alle wahren Filter werden (fast) komplett uebertragen
 */
public final class SurveyFileFilter implements FilenameFilter {

  /**
   * Name des Umfrage-Verzeichnisses
   */
  private String dirName;
  /**
   * true = Text-Verzeichnis komplett uebertragen
   */
  private boolean textDirFilter;
  private boolean gtcDirFilter;
  private boolean dataFilter;
  private boolean quotaFilter;
  private boolean preloadFilter;
  private boolean configFilter;
  private boolean logFilter;
  private boolean countFilter;

  /**
   * Konstruktor
   * 
   * @param dn               String mit Name des Umfrage-Verzeichnisses
   * @param textDir          boolean true = Text-Verzeichnis komplett uebertragen
   * @param gtcDir           boolean true = gtc-Verzeichnis uebertragen
   * @param dat              boolean true = Daten-Dateien uebertragen
   * @param quo              boolean true = Files mit Quotenbedingungen komplett
   *                         uebertragen
   * @param prelo            boolean true = Gesamt-Preloads und globale Storedlists
   *                         komplett uebertragen
   * @param con              boolean true = Konfiguations-Dateien uebertragen
   * @param log              boolean true = Log-Dateien uebertragen
   * @param count            boolean true = count-Bedingungen
   */
  public SurveyFileFilter(final String dn, 
                          final boolean textDir, final boolean gtcDir,
                          final boolean dat, 
                          final boolean quo, final boolean prelo,
      final boolean con, 
      final boolean log,  
      final boolean count) {
    dirName = dn;
    textDirFilter = textDir;
    gtcDirFilter = gtcDir;
    dataFilter = dat;
    quotaFilter = quo;  
    preloadFilter = prelo;
    configFilter = con;
    logFilter = log;
    countFilter = count;
  }

  /**
   * prueft, ob ueberhaupt gefiltert wird
   * 
   * @return true, wenn alle Filter inaktiv sind<br>
   *         false, wenn mindestens ein Filter aktiv ist
   */
  public final boolean isUnfiltered() {
    // Each flag enables one category in accept, so the filter counts as unfiltered only when all
    // eight flags are false.
    if (textDirFilter) {
      return false;
    }
    if (gtcDirFilter) {
      return false;
    }
    if (dataFilter) {
      return false;
    }
    if (quotaFilter) {
      return false;
    }
    if (preloadFilter) {
      return false;
    }
    if (configFilter) {
      return false;
    }
    if (logFilter) {
      return false;
    }
    if (countFilter) {
      return false;
    }
    return true;
  }

  /**
   * Checks run in a fixed order and the first matching rule decides; a name that no active flag
   * claims is rejected.
   */
  @Override
public final boolean accept(final File dir, final String name) {
    String s;
    File d;

    // Daten
    if (dataFilter) {
      // Accepts any name containing ".dat" followed only by underscores up to the end, e.g.
      // "a.dat" and "a.dat__", but not "a.dat.bak".
      if (name.matches(".*\\.dat\\_*$")) {
        return true;
      }
    }
    // Quotenbedingungen
    if (quotaFilter) {
      // QuotaConditions
      if (name.equalsIgnoreCase("quotavars.lst")) {
        return true;
      }
      // Quotanamen
      if (name.equalsIgnoreCase("qdesc.lst")) {
        return true;
      }
    }
    // Preloads und globale Storedlists
    if (preloadFilter) {
      // Preloads
      if (name.equalsIgnoreCase("preloads.csv")) {
        return true;
      }
      // globale Storedlist mit Preloads
      if (name.equalsIgnoreCase("respm.lst")) {
        return true;
      }
      // globale open-end Storedlist
      if (name.equalsIgnoreCase("respo.lst")) {
        return true;
      }
    }
    // Konfiguration
    if (configFilter) {
      // Teilnahmeberechtigung
      if (name.equalsIgnoreCase("access.lst")) {
        return true;
      }
      // Activate-Datei
      if (name.equalsIgnoreCase("active.cfg")) {
        return true;
      }
      // ID-Eigenschaften
      if (name.equalsIgnoreCase("idproperties.cfg")) {
        return true;
      }
      // Umfragekonfiguration
      if (name.equalsIgnoreCase("surveyconfig.cfg")) {
        return true;
      }
      // Titel
      if (name.equalsIgnoreCase("title.txt")) {
        return true;
      }
      // Sprachen
  if (name.equalsIgnoreCase("languages.lst")) {
      return true;
    }
  if (name.equalsIgnoreCase("quotafilter.json")) {
      return true;
    }      
    }
    // Count-Bedingungen
    if (countFilter) {
      if (name.equalsIgnoreCase("countvars.lst")) {
        return true;
      }
    }
    // Logs
    if (logFilter) {
      // Umfrage-Log
      if (name.equalsIgnoreCase("surveylog.lst")) {
        return true;
      }
      // Returned false here, this name ends the checks at once, so the text and gtc directory
      // rules below never see it.
      if (name.equalsIgnoreCase("lfdcount.lst")) {
        return false;
      }
  if (name.equalsIgnoreCase("data_ts.txt")) {
      return true;
    }
      if (name.equalsIgnoreCase("id_unknown.lst")) {
        return true;
      }
      if (name.equalsIgnoreCase("onceidlog.lst")) {
        return true;
      }
    }

    // global
    if (textDirFilter) {
      // Walks up from the given directory, pairing each directory name with the child name one
      // level below it, until a directory called dirName is found whose child on the path is
      // "text".
      boolean dirfound = false;
      // - gesuchter und aktueller Dateiname aus urspruenglichem File und Name
      d = dir;
      s = name;
      // aufwaerts suchen, ob die Datei unter <dirName>/text liegt
      while (d != null && !dirfound) {
        final String filename = s;
        final String dirname = d.getName();
        // An empty name, as at a file system root, leaves the previous result unchanged instead of
        // being compared.
        if (!dirname.isEmpty()) {
          dirfound = dirname.equalsIgnoreCase(dirName) && filename.equalsIgnoreCase("text");
        }
        d = d.getParentFile();
        s = dirname;
      }
      if (dirfound) {
        // colmap.lst nicht uebertragen
        if (name.equalsIgnoreCase("colmap.lst")) {
          return false;
        }
        
        return true;
      }
    }
    // - gtc-Verzeichnis
    if (gtcDirFilter) {
      // Same upward search as for the text directory, but for a "gtc" child of dirName.
      boolean dirfound = false;
      // - gesuchter und aktueller Dateiname aus urspruenglichem File und Name
      d = dir;
      s = name;
      // aufwaerts suchen, ob die Datei unter <dirName>/gtc liegt
      while (d != null && !dirfound) {
        final String filename = s;
        final String dirname = d.getName();
        if (!dirname.isEmpty()) {
          dirfound = dirname.equalsIgnoreCase(dirName) && filename.equalsIgnoreCase("gtc");
        }
        d = d.getParentFile();
        s = dirname;
      }
      if (dirfound) {
        // csv-, dat-, opn-, sav- und ser-Dateien sowie var.inc werden NICHT uebertragen
        if (name.toLowerCase().matches(".*\\." + "csv" + "$")
            || name.toLowerCase().matches(".*\\." + "dat" + "$")
            || name.toLowerCase().matches(".*\\." + "opn" + "$")
            || name.toLowerCase().matches(".*\\." + "sav" + "$")
            || name.toLowerCase().matches(".*\\." + "ser" + "$")
            || name.equalsIgnoreCase("var.inc")) {
          return false;
        }
        // colmap.lst nicht uebertragen
        if (name.equalsIgnoreCase("colmap.lst")) {
          return false;
        }
        return true;
      }
    }
    // Nothing active matched.
    return false;
  }
}
