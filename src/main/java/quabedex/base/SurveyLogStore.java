/*
 * Keeps one line per Record in basePath/surveyId/surveylog.lst, read and written as UTF-8. Every
 * method is synchronized on the store. appendEntry adds a line, readEntries and openLogWriter load
 * the file, removeEntries filters it through a temporary copy, and deleteLog removes it.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;

/**
 *         stores the survey log records of a survey in surveylog.lst
 *         is basically a wrapper for a lineBuffer
 */

final class SurveyLogStore {

  private TextPrinter errorHandler;
  private String basePath;

  SurveyLogStore(String basePath, TextPrinter printer) {
    this.errorHandler = printer;
    this.basePath = basePath;
  }

  public final synchronized void appendEntry(String surveyId, Record r) {

    File f;
    LineBuffer lb = new LineBuffer();
    // The stored line is the record's toString form, and readEntries rebuilds each Record from
    // such a line.
    lb.addLine(r.toString());

    f = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"surveylog.lst"});
    // An existing file gets the line appended; otherwise the file is created with this single
    // line. Append errors go to the printer.
    if (f.exists()) {
      //append
      String fileName = f.getAbsolutePath();
      try {
        lb.appendToFile(new File(fileName),"UTF-8");
      } catch (Exception e) {
        errorHandler.printObject(e);
      }
    } else {
      //create
      lb.writeFileWithEncoding(f.getAbsolutePath(),"UTF-8",errorHandler);
    }

  }

  /**
   * Records come back in file order, and a missing file gives an empty list.
   */
  public final synchronized LinkedList<Record> readEntries(String surveyId) {

    LinkedList<Record> result = new LinkedList<Record>();
    File f;

    f = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"surveylog.lst"});

    if (f.exists()) {
      LineBuffer lb = new LineBuffer();
      lb.loadFileWithHandler(f.getAbsolutePath(),"UTF-8", errorHandler);      
      lb.rewind();
      while (lb.hasNext()) {
        Record r = new Record(lb.nextLine());
        result.add(r);
      }
      return result;
    } else {
      return result;
    }
  }

  /**
     Loads the survey log into a line buffer; the buffer is empty if there is no log.
   */
  public final synchronized LineBuffer openLogWriter(String surveyId) {
    LineBuffer lb = new LineBuffer();
    File f = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"surveylog.lst"});
    if (f.exists()) {
      lb.loadFileWithHandler(f.getAbsolutePath(),"UTF-8",errorHandler);      
    }
    return lb;
  }

  @SuppressWarnings({"unused","null"})
    public final synchronized void removeEntries(String surveyId,String caseId) {
    File orig;
    File temp;
    BufferedReader in=null;
    BufferedWriter out=null;
    String line;
    boolean failed=false;

    orig = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"surveylog.lst"});

    if (!orig.exists()) {
      return;
    }
    if (CapiActionHandler.isNullOrEmpty(caseId)) {
      return;
    }

    // Any leftover _surveylog.lst is deleted so the copy starts empty.
    temp = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"_surveylog.lst"});   
    if (temp.exists()) {
      temp.delete();
    }

    try {
      in = new BufferedReader(new InputStreamReader(new
          FileInputStream(orig),"UTF-8"));
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp),"UTF-8"));
      while ((line = in.readLine()) != null) {
        Record r = new Record(line);
        // Lines are copied verbatim unless the parsed Record's name equals caseId, so every entry
        // for that case is dropped.
        if (!r.getName().equals(caseId)) {
          out.write(line);
          out.newLine();
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      failed=true;
    } finally {
      try {
        in.close();
        out.close();
      } catch (Exception ex2) {}

      // the original log is kept when copying failed
      if (!failed) {
        orig.delete();
        // On success the temporary file replaces the original through a delete followed by a
        // rename.
        temp.renameTo(orig);
      }
    }
  }


  /**
   * Removes surveylog.lst if it is present; a missing file is ignored.
   */
  public final synchronized void deleteLog(String surveyId) {
    File file;

    file = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"surveylog.lst"});

    if (file.exists()) {
      file.delete();
    }
  }
}
