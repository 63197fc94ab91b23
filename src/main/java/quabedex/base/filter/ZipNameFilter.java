package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * nimmt alle ZIP-Dateien an, deren Namen auf einen Unterstrich, gefolgt
 * von 14 Ziffern und ".zip" enden
 */
public final class ZipNameFilter implements FilenameFilter {
  @Override
public final boolean accept(final File dir, final String name) {
    // Matches the whole name, so exactly 14 digits must sit between the last underscore and
    // ".zip", e.g. "x_20240101120000.zip" passes, "x_123.zip" does not.
    return name.matches(".*\\_\\d{14}\\.zip");
  }
}
