/*
 * Converts stored survey cases into fixed-width text lines, driven by a layout table read from a
 * line-based definition. The constructor stores each definition line's tokens under its first
 * token and, for six-token lines, prepares a number format. convert reads the special entries for
 * line width, missing-value code and id formatting, then builds one '+'-prefixed line per case
 * with each known variable's values placed in their columns. When the writer's format code is 2,
 * open-text answers go out as separate '-'-prefixed lines. Progress is reported up to 50 percent,
 * and column overruns are added to the caller's message list.
 */
package quabedex.base;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.voting.state.ExportContext;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.Coordinates;
import quabedex.base.json.model.Progress;
import quabedex.base.tokenizer.Token;

/**
 *
 * Brings a file into an ASCII-Format
 *
 **/
public final class AsciiDataConverter {

  private NameTree commands;
  private NameTree formats;
  private RessourceAccess access;

  /** generates the internal tables. **/
  public AsciiDataConverter(RessourceAccess src, LineBuffer fileData) {
    access = src;
    commands = new NameTree();
    formats = new NameTree();
    // Rewinds first so the whole buffer is read from its start.
    fileData.rewind();
    while (fileData.hasNext()) {
      final String line = fileData.nextLine();
      final Token[] values = Token.parse(line);
      if (values.length > 0) {
        final String vName = values[0].getText();
        // build the main table
        NamedValue v = new NamedValue(vName, values);
        // Every non-empty line is stored, including special entries such as __maxcol and __missing
        // that convert looks up by name.
        commands.add(v);
        // A six-token line is a column layout whose format sits at index 4; the format is compiled
        // once here so convert can reuse it for every case.
        if (values.length == 6) {
          String dfS = values[4].getText();
          DecimalFormat dff = null;
          // A text column stores a null format; convert skips the format lookup for text columns.
          if (!dfS.equals("text")) {
            dff = new DecimalFormat(dfS, Ressources.decimalSymbols);
          }
          formats.add(new NamedValue(vName, dff));
        }
      }
    }
  }

  /**
   * Generates the ASCII file
   *
   * @param fileRoot Directory-/Questionarename
   * @param ids List of DataIdentifier-objects
   * @param dataDestination Destination for the output
   * @param progress A ProgressWriter
   * @param messages Errormessages, will be written to it.
   */
  public final void convert(String fileRoot, List<DataIdentifier> ids, ExportContext dataDestination,
                                Progress progress, List<String> messages) {

    // get the entry data
    NamedValue sv;
    Token[] ts;

    // The __maxcol entry is required; its second token is the line width, so a value of 80 gives a
    // base line of 80 spaces.
    sv = (NamedValue) commands.get("__maxcol"); // parsed as 'int'
    ts = (Token[]) sv.getValue();
    int len = ComputeParser.parseIntOrZero(ts[1].getText());
    // prefill with spaces
    String base = "";
    for (int i = 0; i < len; i++) {
      base += " ";
    }

    // get the metadatabase
    NameTree metaTable = null;
    // Open-text lines and the per-case metadata table are only produced when the writer's format
    // code is 2.
    boolean hasOpenData = dataDestination.getWriter().getFormat() == 2;

    // get the strings for "missing"
    Double missingD = null;
    NamedValue m = (NamedValue) commands.get("__missing");
    if (m != null) {
      Token[] ms;
      ms = (Token[]) m.getValue();
      // Negative tokens are merged before the second token is read as the missing-value code.
      ms = Token.mergeNegatives(ms);
      missingD = ComputeParser.parseDouble(ms[1].getText());
    }
    StringTransform tr = null;
    // look at preferences for rendering opn_ids
    m = (NamedValue) commands.get("opn_id_format");
    if (m != null) {
      ts = (Token[]) m.getValue();
      // Picks one of four id transforms by sign (+ or -) in the second token and side (l or r) in
      // the fourth, with the count from the third; any other combination leaves ids unchanged.
      if (ts.length == 4) {
        int numChars = ComputeParser.parseIntOrZero(ts[2].getText());
        if (ts[1].hasText("+")) {
          if (ts[3].hasText("l")) {
            tr = new PrefixSubstring(numChars);
          } else {
            if (ts[3].hasText("r")) {
              tr = new LastCharsFilter(numChars);
            }
          }
        } else {
          if (ts[1].hasText("-")) {
            if (ts[3].hasText("l")) {
              tr = new SubstringFrom(numChars);
            } else {
              if (ts[3].hasText("r")) {
                tr = new SubstringDropLast(numChars);
              }
            }
          }
        }
      }
    }
    if (tr == null) {
      tr = new IdentityTransform();
    }

    // the main job starts now ...
    double prgValue = 50;
    double idc = 0;
    for (DataIdentifier id : ids) {
      idc++;
      // idc is a double so the ratio is not truncated to zero by integer division.
      progress.setPercent((int) ((idc / ids.size()) * prgValue));
      SurveyState db = access.findSurveyById(fileRoot, id);
      if (db != null) {
        if (hasOpenData) {
          // A fresh table per case holds all of its entries by name, so metadata names resolve
          // within the same case.
          metaTable = new NameTree();
          Iterator<? extends Named> mIT = db.getAllEntries();
          while (mIT.hasNext()) {
            metaTable.add(mIT.next());
          }
        }

        // Each case starts from the space-filled base so unused columns stay blank.
        StringBuffer line = new StringBuffer(base);
        String id_s = db.getId();
        Iterator<? extends Named> mIT = db.getAllEntries();
        while (mIT.hasNext()) {
          DataEntity cde = (DataEntity) mIT.next();
          String name = cde.getName();
          // The length before this entry is kept to detect writes that grow the line past its
          // fixed width.
          int dbgSize = line.length();
          NamedValue popUp = (NamedValue) commands.get(name);
          if (popUp != null) {
            Token[] instructions = (Token[]) popUp.getValue();
            boolean writeDefault = true;
            // mark all open data-entries with a '-' in first column
            if (instructions.length > 1 && instructions[1].hasText("open") && hasOpenData) {
              writeDefault = false;
              String metaString = "";
              // Tokens after the second name other variables of the case, whose name:value pairs
              // are joined with '#' and put in front of the open text.
              if (instructions.length > 2) {
                // build metadata-line
                for (int i = 2; i < instructions.length; i++) {
                  DataEntity mEntity = (DataEntity) metaTable.get(instructions[i].getText());
                  if (mEntity != null) {
                    metaString += (mEntity.getName() + ":" + mEntity.getValue() + "#");
                  }
                }
              }
              String openValue = cde.getValue();
              // Empty open answers produce no line.
              if (openValue.length() > 0) {
                String shownId = tr.transform(id_s);
                // The layout is '-', variable name, tab, transformed id, tab, 0, two tabs, then
                // metadata and the answer text.
                final String decoratedLine = "-" + cde.getName() + '\t' + shownId + '\t'
                    + "0\t" + '\t' + metaString + cde.getValue();
                dataDestination.getWriter().writeLine(decoratedLine);
              }
            }

            // Only six-token layout lines whose second token is not open are placed into columns.
            if (writeDefault && instructions.length == 6 && !instructions[1].hasText("open")) {
              // normal data
              int fcol = ComputeParser.parseIntOrZero(instructions[1].getText()) - 1;
              // note -- index starts with 0
              int width = ComputeParser.parseIntOrZero(instructions[2].getText());
              // len1 is the number of values written side by side, each in a field of width
              // characters.
              int len1 = ComputeParser.parseIntOrZero(instructions[3].getText());
              DecimalFormat df = null;
              String typ = instructions[4].getText();
              // pseudo-double-array
              String[] vs = new String[len1];
              // parse plot -data into coordinate pairs
              if (typ.equals("plot")) {
                List<Coordinates> coorList = new LinkedList<Coordinates>();
                try {
                  Gson gson = new Gson();
                  Type coorType = new CoordinatesListType3(this).getType();
                  coorList = gson.fromJson(cde.getValue(), coorType);
                  if (coorList == null) {
                    coorList = new LinkedList<Coordinates>();
                  }
                } catch (Exception e) {
                  // unreadable plot data is written as an empty list
                }
                // With len1 = 7 there is room for the count and three points; fewer stored points
                // lower that number.
                int nPoints = (len1 - 1) / 2;
                if (nPoints > coorList.size()) {
                  nPoints = coorList.size();
                }
                // Slots beyond the written points stay null and are skipped when placing values.
                vs[0] = String.valueOf(nPoints);
                for (int point = 0; point < nPoints; point++) {
                  Coordinates c = coorList.get(point);
                  vs[(point << 1) + 1] = c.getX().toString();
                  vs[(point << 1) + 2] = c.getY().toString();
                }
              } else {
                if (!typ.equals("text")) {
                  // Non-text columns expect a format registered by the constructor under the same
                  // variable name.
                  NamedValue c = (NamedValue) formats.get(name);
                  df = (DecimalFormat) c.getValue();
                }
                Token[] vt = Token.parse(cde.getValue());
                vt = Token.mergeNegatives(vt);
                // Fewer tokens than slots shortens len1, so later slots are never written.
                if (vt.length < len1) {
                  len1 = vt.length;
                }
                for (int i = 0; i < len1; i++) {
                  vs[i] = vt[i].getText();
                }
              }

              int index = fcol;

              // Each slot advances index by width even when skipped, keeping later values in their
              // own columns.
              for (int i = 0; i < len1; i++) {
                String s = vs[i];
                if (!CapiActionHandler.isNullOrEmpty(s)) {
                  boolean show = true;
                  if (df != null) {
                    Value v = new Value(s); // parse double
                    // A value is left out when it is not numeric or equals the missing code; with
                    // missing code -9, a value of -9 leaves its field blank.
                    show = v.isSet() && (missingD == null || missingD != v.value);
                    if (show) {
                      s = df.format(v.value);
                    }
                  }
                  if (show) {
                    // Values are right-aligned by left padding; text longer than width is not cut,
                    // so it widens the line and triggers the boundary message.
                    line.replace(index, index + width, padLeft(s, width));
                  }
                }
                index += width;
              }
            }
          }
          // Any change in length means a value overran its field or the layout reached past the
          // base width.
          if ((line.length() - dbgSize) != 0) {
            String errMsg = "column boundary violation at variable " + name + " in case " + db.getId();
            messages.add(errMsg);
          }
        }
        // The case line is written only after all its entries, prefixed with '+'.
        dataDestination.getWriter().writeLine("+" + line.toString());

      } else {

        // For a case that is not found, a message naming fileRoot and the case's lfd goes to
        // access.deleteEntry and no line is written.
        access.deleteEntry(String.format("AsciiDataConverter:convert() [%s] missing case %s", fileRoot, id.lfd));
      }
    }
  }

  /**
   * Adds leading spaces until the length reaches len; longer strings are returned unchanged.
   */
  private static String padLeft(String s, int len) {
    String result = s;
    while (result.length() < len) {
      result = " " + result;
    }
    return result;
  }

  /**
   *
   * Returns the internal table.
   *
   */
  public final NameTree getCommands() {
    // Returns the table itself, so changes by callers affect later conversions.
    return commands;
  }
}
