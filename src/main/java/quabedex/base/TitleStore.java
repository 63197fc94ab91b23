/*
 * Stores and reads one title per name in a title.txt file under basePath/name, using the given
 * printer for file access. Both methods are synchronized on the store, so a read and a write
 * through the same instance never overlap.
 */
package quabedex.base;

import java.io.File;

final class TitleStore {

  private TextPrinter dataBase;
  private String basePath;

    TitleStore(String basePath, TextPrinter p) {
        this.basePath = basePath;
        this.dataBase = p;
    }

  public final synchronized void writeTitle(String name, String title) {
    String fname = basePath + "/" + name + "/title.txt";
    File f = new File(fname);
    if (f.exists())f.delete();
    LineBuffer v = new LineBuffer();
    v.addLine(title);
    v.writeFileWithHandler(fname, dataBase);
  }

  public final synchronized String readTitle(String name) {
    String title = "";
    String fname = basePath + "/" + name + "/title.txt";
    File f = new File(fname);
    LineBuffer v = new LineBuffer();
    // A missing file yields an empty title rather than an error.
    if (f.exists()) {
      v.loadFileWithHandler(fname, null, dataBase);
      title = v.toString();
    }
    return title;
  }
}
