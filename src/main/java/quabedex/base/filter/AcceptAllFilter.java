/*
 * accept ignores both the directory and the name and returns true.
 */
package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every file.
 */
public final class AcceptAllFilter implements FilenameFilter {

  @Override
  public final boolean accept(final File dir, final String name) {
    return true;
  }
}
