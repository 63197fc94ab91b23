/*
 * Renders a numeric question as one text input per value label, optionally in a three-column table
 * of prefix, input and postfix cells, and reads the submitted inputs back into the question. A
 * NameTree keyed <question>_<number> holds a FormattedValue per label that keeps the typed text
 * together with a validity flag, which marks the input with the numerror class. updateValues fills
 * these values from the request, writeBody first passes each current answer to its value and then
 * renders them, and writeHead hands the label numbers collected by the latest writeBody to the
 * graphical script. Input names add a trailing n to the key, e.g. q2_4n.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.BuildFlags;
import quabedex.base.ElementGroup;
import quabedex.base.EntityMap;
import quabedex.base.FormattedValue;
import quabedex.base.LineBuffer;
import quabedex.base.NameTree;
import quabedex.base.NumQuestion;
import quabedex.base.NumericFormat;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyInterview;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.Variable;
import quabedex.html.qview.graphical.GraphicalTools;

public class NumericQuestionView extends QuestionView {

   /**
    * Label numbers of the inputs in the last rendered table, cleared at the start of each titled
    * writeBody.
    */
   private LinkedList<Integer> openFieldIds = new LinkedList<Integer>();

   /**
    * One FormattedValue per value label, created in the constructor with a missing value;
    * updateValues and writeBody look up an entry for each label they handle.
    */
   private NameTree inputs;

   public NumericQuestionView(final NumQuestion question, final ScreenDefinition state) {
      super(question, (HtmlSurveyState) state);
      final HtmlSurveyState htmlState = (HtmlSurveyState) this.context;

      final String qprefix = question.getName();

      this.inputs = new NameTree();

      // With no labels the tree stays empty.
      final ElementGroup e = ((NumQuestion) question).getLabels();
      if (e != null) {
         for (final ValueLabel vl : e.getLabels()) {
            final FormattedValue fv = new FormattedValue(qprefix + "_" + vl.getNumber());
            fv.setValue(Value.missing());
            this.inputs.add(fv);
         }
      }

      this.extraRule = null;
      final String ruleName = htmlState.getNumericRuleName(this.stateKey);
      // Only a rule name other than "default" creates an extra rule; otherwise extraRule stays
      // null.
      if (!ruleName.equals("default")) {
         this.extraRule = CapiActionHandler.createInstance(ruleName);
      }

   }

   @Override
   protected final void updateValues(final EntityMap d, final SurveyInterview si) {
      // A failing reset is printed and ignored, and reading the new values goes ahead.
      try {
         this.reset();
      }
      catch (final Exception e) {
         e.printStackTrace();
      }

      final NumQuestion q = (NumQuestion) this.question;
      q.startValidation();
      final String namePrefix = q.getName();

      final ElementGroup g = q.getLabels();

      // Only visible value labels are read; hidden labels keep whatever value they had in the
      // tree.
      for (final Iterator it = g.getElements(si.isIgnoreFilter(), q.getIndex()).iterator(); it.hasNext();) {
         final SurveyElement se = (SurveyElement) it.next();
         if (se.getType() != 2) {
            continue;
         }
         final ValueLabel vl = (ValueLabel) se;
         final int number = vl.getNumber();
         final String inputName = namePrefix + "_" + vl.getNumber();
         // A missing field counts as empty text.
         String t = d.firstValue(inputName + "n");
         if (t == null) {
            t = "";
         }
         // Accepts a decimal comma: 3,5 is stored as 3.5.
         t = t.replaceAll(",", ".");
         final FormattedValue fv = (FormattedValue) this.inputs.get(inputName);
         // The raw text goes into the stored value before the question parses it with the label's
         // format.
         fv.setFormatted(t);
         q.setFieldValue(number, t, vl.getFormat(), fv);
      }

      this.updateFromSource(d, q.getLabels());
   }

   @Override
   public void writeHead(final LineBuffer sb) {
      final HtmlSurveyState hss = (HtmlSurveyState) this.context;
      // The head script is written only for graphical layouts.
      final boolean isScripted = GraphicalTools.isGraphical(hss, this.stateKey);
      if (isScripted) {
         GraphicalTools.writeScript(sb, this.question.getName(), "numq", this.openFieldIds);
      }
   }

   @Override
   public void writeScripts(final SurveyInterview si, final LineBuffer w) {

      // Without a title the answers are written into form document.test by script; labels whose
      // formatted answer is null get no assignment.
      if (!this.withTitle) {

         w.addLine("<script type='text/javascript'>");
         final LinkedList<ValueLabel> v = ((NumQuestion) this.question).getLabels().getLabels();
         super.writeAssignments(w, v);

         for (final ValueLabel val : v) {
            final NumericFormat nf = val.getFormat();
            final String wert = nf.format(((NumQuestion) this.question).getAnswerValue(val.getNumber()));

            if (wert != null) {
               final String name = this.question.getName();
               final String fieldName = name + "_" + val.getNumber() + "n";
               final String stmt = "document.test." + fieldName + ".value=\"" + wert + "\";";
               w.addLine(wrapTry(stmt));
            }
         }

         w.addLine("</script>");
      }

   }

   @Override
   protected void writeBody(final LineBuffer w, final boolean isPrefilled, final boolean isPrinterVersion, final SurveyInterview si) {
      final String namePrefix = this.question.getName();
      final NumQuestion q = (NumQuestion) this.question;

      LinkedList<ValueLabel> vl = null;

      vl = ((NumQuestion) this.question).getLabels().getLabels();

      // Passes every label's current answer to its stored value before anything is rendered.
      for (final Iterator it = vl.iterator(); it.hasNext();) {
         final ValueLabel vlab = (ValueLabel) it.next();
         final int number = vlab.getNumber();

         final String inputName = namePrefix + "_" + vlab.getNumber();
         final Value v = q.getAnswerValue(number);
         final FormattedValue fv = (FormattedValue) this.inputs.get(inputName);
         fv.updateValue(v, vlab.getFormat());
      }

      List<SurveyElement> singleElements = new LinkedList<SurveyElement>();

      final LinkedList elements = ((NumQuestion) this.question).getLabels().getElements(si.isIgnoreFilter(), ((NumQuestion) this.question).getIndex());
      for (final Iterator it2 = elements.iterator(); it2.hasNext();) {
         final SurveyElement se = (SurveyElement) it2.next();
         if (se.getType() == 2) {
            singleElements.add(se);
         }
      }

      if (this.withTitle) {
         final HtmlSurveyState hss = (HtmlSurveyState) this.context;

         // Cleared here so writeHead sees only the numbers of this render.
         this.openFieldIds.clear();

         final LineBuffer rowBuffer = new LineBuffer();

         super.writeTitle(w, hss);

         LineBuffer colColors = hss.getColorBuffer(this.stateKey);
         if (colColors != null) {
            colColors.rewind();
         }

         final boolean tableMode = hss.isTableLayout(this.stateKey);

         final int columns = hss.getInputSize(this.stateKey);

         final boolean isEnabled = hss.useTextStyles(this.stateKey);

         String currentCol = "";
         int cellsPerRow = 1;

         String startTable = "";
         String endTable = "";
         String startCol = "";
         String endCol = "";
         String startValue = "";
         String startTitle = "";
         String endTitle = "";
         if (isEnabled) {
            startValue = "<span class=\"vltext\">";
            startTitle = "<span class=\"tltext\">";
            endTitle = "</span>";
         }

         // Table mode wraps each part in a cell and lays out three cells per row; otherwise the
         // wrappers are empty and each row counts as one cell.
         if (tableMode) {
            startTable = "<table class=numqtable border=0>";
            endTable = "</table>";
            startCol = "<td>";
            endCol = "</td>";
            cellsPerRow = 3;
         }

         final EntryGrouper eg = new EntryGrouper(elements);

         // Label rows are padded with empty cells up to this count.
         final int eInRow = eg.getEntriesPerRow();

         for (final Iterator it3 = eg.iterator(); it3.hasNext();) {
            String sCol = "";

            // Row colors apply only in table mode and cycle back to the first color once used up.
            if (tableMode && colColors != null) {
               if (!colColors.hasNext()) {
                  colColors.rewind();
               }
               currentCol = colColors.nextLine();
               startCol = "<td" + " bgcolor=" + currentCol + ">";
            }

            final ListEntry le = (ListEntry) it3.next();
            if (le.isLabel()) {
               sCol = sCol + startCol + startTitle + ((LabelEntry) le).getText() + endTitle + endCol;

               for (int i3 = 1; i3 < eInRow; ++i3) {
                  sCol = sCol + startCol + endCol;
               }

            }
            else {
               final ChoiceEntry ce = (ChoiceEntry) le;
               this.openFieldIds.add(ce.getNumber());
               String prefix = ce.getPrefix();
               String postfix = ce.getPostfix();
               // An @open marker in the prefix or postfix becomes a text input prefilled from the
               // variable under the question's open key, empty when that variable does not exist.
               if (ce.hasOpenField()) {
                  final Variable v2 = si.getVariable(q.openKey(ce.getNumber()));
                  String val2 = "";
                  if (v2 != null) {
                     val2 = v2.getStringValue();
                  }
                  prefix = this.insertOpenField(prefix, ce.getNumber(), columns, val2, startValue, endTitle);
                  postfix = this.insertOpenField(postfix, ce.getNumber(), columns, val2, startValue, endTitle);

               }
               if (ce.hasPrefix()) {
                  sCol = sCol + startCol + startValue + prefix + endTitle + endCol;
               }

               final NumericFormat nf = ce.getFormat();

               final String inputNamePrefix = this.question.getName() + "_" + ce.getNumber();
               final String inputName = inputNamePrefix + "n";

               final FormattedValue fv2 = (FormattedValue) this.inputs.get(inputNamePrefix);

               String inputClass = "numinput";
               if (!fv2.valid) {
                  inputClass += " numerror";
               }

               String inputType = "text";

               // On Android builds a format without decimals uses a number input.
               if (BuildFlags.isAndroidBuild()) {
                  if (!nf.hasDecimals()) {
                     inputType = "number";
                  }
               }

               // The size leaves room beyond the display length: a length of 4 gives size=9.
               String inputTag = "<input type=\"" + inputType + "\" class=\"" + inputClass + "\" size=" + (nf.getDisplayLength() + 5) + " name=" + inputName;

               // insert default
               final String iValue = fv2.format(nf);

               // The value attribute is left out when the formatted text is null or empty.
               if (!CapiActionHandler.isNullOrEmpty(iValue)) {
                  inputTag = inputTag + " value=\"" + escapeAttribute(iValue) + "\"";
               }

               inputTag = inputTag + " >";

               // Input cell, then postfix cell; without a prefix an empty cell follows, so every
               // choice row has three cells either way.
               sCol = sCol + startCol + inputTag + endCol + startCol + startValue + postfix + endTitle + endCol;

               if (!ce.hasPrefix()) {
                  sCol = sCol + startCol + endCol;
               }
            }
            rowBuffer.addLine(sCol);
         }

         final int rowsPerTable = hss.getRowsPerTable(this.stateKey);

         w.addLine(startTable);
         QuestionnaireView.writeRows(w, rowsPerTable, rowBuffer, "numqrow", elements, cellsPerRow);
         w.addLine(endTable);
      }
   }

   private String insertOpenField(final String theString, final int index, final int width, final String value, final String valueStart, final String valueEnd) {

      // Only the first @open is replaced.
      final String openCommand = "@open";
      String returnString = theString;

      final int found = theString.indexOf(openCommand);

      if (found >= 0) {
         final String heading = theString.substring(0, found);
         final String tail = theString.substring(found + openCommand.length());

         final String fieldName = this.question.openKey(index);

         final String open1 = "<input type=\"text\" label=\"" + index + "\" name=\"" + fieldName + "\" size=\"" + width + "\" value=\"" + escapeAttribute(value) + "\">";

         // Closes the text span before the input and reopens it after, so the input sits outside
         // the styled text. Example: "Other @open kg" becomes "Other " + end + input + start + "
         // kg".
         returnString = heading + valueEnd + open1 + valueStart + tail;
      }

      return returnString;
   }

   /**
    * Returns the tree itself, so callers see later updates.
    */
   public final NameTree getInputs() {
      return this.inputs;
   }

   /**
    * Null gives an empty string; the five HTML-special characters are replaced with entities, e.g.
    * a"b becomes a&quot;b.
    */
   private static String escapeAttribute(final String s) {
      if (s == null) {
         return "";
      }
      final StringBuilder b = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); ++i) {
         final char c = s.charAt(i);
         switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&#39;"); break;
            default: b.append(c);
         }
      }
      return b.toString();
   }

}
