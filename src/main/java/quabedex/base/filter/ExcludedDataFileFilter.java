/*
 * Rejects a fixed set of file names, among them the brk and cmpl base and tabs .dat and .opn
 * files, the two cases_proc .ser files, the Gtc message files, the GESSTABS outputs and the var
 * include files, and accepts every other name.
 */
package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter, der erzeugte Daten-, Meldungs- und Hilfsdateien ausschliesst.
 */
public final class ExcludedDataFileFilter implements FilenameFilter {
  /**
   * Compares only the whole name case-insensitively, never a pattern or the directory:
   * "CMPL_BASE.DAT" is rejected, "cmpl_base.dat.bak" accepted.
   */
  @Override
public final boolean accept(final File dir, final String name) {
    // global
    if (name.equalsIgnoreCase("cases_proc_brk.ser")) { return false; }
    if (name.equalsIgnoreCase("cases_proc_cmpl.ser")) { return false; }
    // brk
    if (name.equalsIgnoreCase("brk_base.dat")) { return false; }
    if (name.equalsIgnoreCase("brk_base.opn")) { return false; }
    if (name.equalsIgnoreCase("brk_tabs.dat")) { return false; }
    if (name.equalsIgnoreCase("brk_tabs.opn")) { return false; }
    // cmpl
    if (name.equalsIgnoreCase("cmpl_base.dat")) { return false; }
    if (name.equalsIgnoreCase("cmpl_base.opn")) { return false; }
    if (name.equalsIgnoreCase("cmpl_tabs.dat")) { return false; }
    if (name.equalsIgnoreCase("cmpl_tabs.opn")) { return false; }
    // dataerror
    if (name.equalsIgnoreCase("Gtc.err")) { return false; }
    // datawarning
    if (name.equalsIgnoreCase("Gtc.msg")) { return false; }
    if (name.equalsIgnoreCase("Gtc.wrn")) { return false; }
    // syntaxmessage
    if (name.equalsIgnoreCase("Gtc.lst")) { return false; }
    // gessstabs
    if (name.equalsIgnoreCase("GESSTABS.PS")) { return false; }
    if (name.equalsIgnoreCase("GESSTABS.signal")) { return false; }
    // fragenamen
    if (name.equalsIgnoreCase("var.inc")) { return false; }
    // fragenamen
    if (name.equalsIgnoreCase("var_tabs.inc")) { return false; }
    if (name.equalsIgnoreCase("var.inc.ser")) { return false; }
    return true;
  }
}
