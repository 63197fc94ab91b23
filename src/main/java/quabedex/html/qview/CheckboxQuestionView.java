/*
 * Renders a multiple-answer question as a table of checkboxes, plus the JavaScript that highlights
 * rows, toggles boxes and enforces exclusive answers, and reads the submitted boxes back into the
 * question. writeBody rebuilds the CheckboxGroup from the visible labels before printing rows, and
 * writeHead turns that same group into script, so writeBody has to run first for a question. Each
 * checkbox carries the id b_id_<question><k>, where k counts only value labels in display order;
 * the cells, labels and scripts all rely on that numbering. Submitted fields are named
 * <question>_<number>m, which updateValues and writeScripts both derive through buildFieldName.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.ElementGroup;
import quabedex.base.EntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.MediaEntry;
import quabedex.base.QuestionMulti;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyInterview;
import quabedex.base.TextElement2;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.CheckResult;

final class CheckboxQuestionView extends QuestionView {

   /**
    * Built in writeBody; read by writeHead.
    */
   private CheckboxGroup checkboxGroup;
   /**
    * True when the selection mode setting is exactly "deselect"; clicks then go to the
    * checks_/checkn_ handlers instead of __check3_, and no single-check script runs.
    */
   private boolean deselectMode;
   /**
    * Name of the emitted row-highlight function, __setColor_ followed by the question name.
    */
   private String toggleFunctionName;

   public CheckboxQuestionView(final QuestionMulti question, final ScreenDefinition state) {
      super(question, (HtmlSurveyState) state);
      final HtmlSurveyState htmlState = (HtmlSurveyState) this.context;
      this.toggleFunctionName = "__setColor_" + question.getName();

      this.deselectMode = htmlState.getSelectionMode(this.stateKey).equals("deselect");
      this.extraRule = null;
      final String ruleName = htmlState.getMultiRuleName(this.stateKey);
      // Any rule name other than "default" creates an extra action rule; with "default" extraRule
      // stays null.
      if (!ruleName.equals("default")) {
         this.extraRule = CapiActionHandler.createInstance(ruleName);
      }

   }

   @Override
   protected final void updateValues(final EntityMap d, final SurveyInterview si) {
      final QuestionMulti q = (QuestionMulti) this.question;
      // Called before any field is read; the comment further down relies on this clearing the
      // previous answers.
      q.apply();
      final ElementGroup el = q.getLabels();
      final String name = this.question.getName();

      // Maps label number to parsed value, so a number that appears on several labels is read only
      // once.
      final HashMap<Integer, Integer> h = new HashMap<Integer, Integer>();

      for (final Iterator it = el.getLabels().iterator(); it.hasNext();) {
         final ValueLabel vl = (ValueLabel) it.next();
         final int num = vl.getNumber();
         if (h.get(num) == null) {
            final String fieldName = buildFieldName(name, num);
            // Example: for question q5 and label 3 this reads field q5_3m.
            final String v = d.firstValue(fieldName);
            int i = 0;
            try {
               // A missing field or non-numeric text throws NumberFormatException
               // (Integer.parseInt throws it for null too), and that label is then left unset.
               i = Integer.parseInt(v);
               h.put(num, i);

               q.setValue(new quabedex.base.Value(i));

            }
            catch (final NumberFormatException e) {}
         }
      }

      // Runs after all checkbox values are set, because q.apply() above wiped the previous
      // answers.
      this.updateFromSource(d, el);
   }

   @Override
   public final void fillValues(final CheckResult fu, final int i) {
      // The parent runs first; nothing here happens once the result is disabled.
      super.fillValues(fu, i);

      int n = 0;
      int opentext = 0;
      if (!fu.enabled) {
         return;
      }

      final ElementGroup el = ((QuestionMulti) this.question).getLabels();
      final LinkedList<ValueLabel> vl = el.getLabels();

      // n counts checked labels and opentext records that a checked open label was seen, so the
      // check fires whenever an open label is checked together with at least one other box.
      // Example: label 1 checked and label 2 open and checked give n=2 with opentext=1 at label 2.
      for (final ValueLabel val : vl) {
         if (((QuestionMulti) this.question).checkValue(new quabedex.base.Value(val.getNumber()))) {
            if (val.isOpen()) {
               opentext = 1;
            }
            n++;


            if (opentext == 1 && n > 1) {
               final String fileName = ((QuestionMulti) this.question).getTextFieldMap();
               // Disables the result, records a media entry for the question's text field map, and
               // stops at the first hit.
               fu.enabled = false;
               fu.entries.add(new MediaEntry(fileName, 1, this.question.getName()));
               return;
            }
         }
      }

   }

   @Override
   public final void writeHead(final LineBuffer sb) {
      final String qname = this.question.getName();
      // The script writers work on a list, so the single group is wrapped in one.
      final LinkedList<CheckboxGroup> cg = new LinkedList<CheckboxGroup>();
      cg.add(this.checkboxGroup);

      final HtmlSurveyState htmlState = (HtmlSurveyState) this.context;

      // Decides whether __checkSingle_ gets a body; this local setting is separate from the
      // scripted field used in writeBody.
      final boolean scripted = htmlState.isSingleCheckEnabled(this.stateKey);

      sb.addLine("function " + this.toggleFunctionName + "(zelle1, zelle2, farbe)");
      sb.addLine("{");
      sb.addLine("   document.getElementById(zelle1).style.backgroundColor=farbe;");
      sb.addLine("   document.getElementById(zelle2).style.backgroundColor=farbe;");
      sb.addLine("}");

      // In deselect mode only the toggle handlers are written and the method returns, so no
      // __checkSingle_ or __check3_ function exists for this question.
      if (this.deselectMode) {
         for (final Iterator<CheckboxGroup> it = cg.iterator(); it.hasNext();) {
            final CheckboxGroup c = it.next();
            c.writeToggleFunctions(sb, this.question.getName());
         }
         return;
      }

      // Outside deselect mode __checkSingle_ is emitted even with an empty body, because __check3_
      // and writeScripts both call it.
      sb.addLine("function __checkSingle_" + qname + "()");
      sb.addLine("{");

      if (scripted) {
         CheckboxGroup.writeSingleCheckScript(sb, cg);
      }

      sb.addLine("}");

      // Toggles the box with the given id only while it is enabled, then reapplies the
      // single-check rules to the new state.
      sb.addLine("function __check3_" + qname + "(zelle)");
      sb.addLine("{");
      sb.addLine("   box=document.getElementById(zelle);");
      sb.addLine("   if(box.disabled==false)");
      sb.addLine("   {");
      sb.addLine("      if(box.checked==false)");
      sb.addLine("      {");
      sb.addLine("         box.checked=true;");
      sb.addLine("      }");
      sb.addLine("      else if(box.checked==true)");
      sb.addLine("      {");
      sb.addLine("         box.checked=false;");
      sb.addLine("      }");
      sb.addLine("      __checkSingle_" + qname + "();");
      sb.addLine("   }");
      sb.addLine("}");
   }

   @Override
   protected final void writeBody(final LineBuffer sb, final boolean isPrefilled, final boolean printMode, final SurveyInterview si) {
      // A fresh group per render, so ids from an earlier render do not carry over.
      this.checkboxGroup = new CheckboxGroup();
      final String identifier = "id_" + this.question.getName();
      int nameIndex = 1;
      // Both passes walk this same list, so the k in each id matches between the group and the
      // rendered rows.
      final LinkedList elements = ((QuestionMulti) this.question).getLabels().getElements(si.isIgnoreFilter(), ((QuestionMulti) this.question).getIndex());
      for (final Iterator it = elements.iterator(); it.hasNext();) {
         final SurveyElement li = (SurveyElement) it.next();
         // Only type 2 elements (value labels) get a checkbox and a number; other types are
         // skipped without using up a number.
         if (li.getType() != 2) {
            continue;
         }
         final ValueLabel vl = (ValueLabel) li;
         // Example: the third checkbox of question q7 gets b_id_q73.
         final String currName = "b_" + identifier + nameIndex;
         if (vl.isExclusive()) {
            this.checkboxGroup.addSelectedName(currName);
         }
         else {
            this.checkboxGroup.addNormalName(currName);
         }
         nameIndex++;

      }

      if (this.withTitle) {
         String currentCol = "";

         final LineBuffer rowBuffer = new LineBuffer();

         final HtmlSurveyState hss = (HtmlSurveyState) this.context;

         final int rowsPerColumn = hss.getInputSize(this.stateKey);
         super.writeTitle(sb, hss);

         LineBuffer colColors = hss.getColorBuffer(this.stateKey);
         if (colColors != null) {
            colColors.rewind();
         }

         final String baseId = "id_" + this.question.getName();
         nameIndex = 1;

         final String backgroundColor = hss.getHighlightColor(this.stateKey);
         final boolean isEnabled = hss.useTextStyles(this.stateKey);
         for (final Iterator it2 = elements.iterator(); it2.hasNext();) {
            String coloringEnabledId2 = "";

            // A color is drawn for every element, text rows included, and the buffer restarts from
            // its first color once exhausted.
            if (colColors != null) {
               if (!colColors.hasNext()) {
                  colColors.rewind();
               }
               currentCol = colColors.nextLine();
               coloringEnabledId2 = " bgcolor=" + currentCol;
            }

            final SurveyElement li2 = (SurveyElement) it2.next();
            if (li2.getType() == 2) {
               // cmd1 and cmd2 are the ids of the box cell and the label cell, cmd3 the id of the
               // input; each is quoted for use as a JavaScript string argument.
               final String cmd1 = "'" + baseId + nameIndex + "'";
               final String cmd2 = "'" + baseId + nameIndex + "_2'";
               final String cmd3 = "'b_" + baseId + nameIndex + "'";
               ++nameIndex;
               final String fieldName = this.question.getName();
               final ValueLabel vl2 = (ValueLabel) li2;
               final String fieldName2 = buildFieldName(fieldName.toString(), vl2.getNumber());

               String baseMouseOver = "";
               String onClick = "";
               String tdId = "";

               String toggleName = "__check3_" + this.question.getName();

               // In deselect mode exclusive boxes use checks_, which clears all boxes, and the
               // others use checkn_, which clears only the exclusive ones.
               if (this.deselectMode) {

                  if (vl2.isExclusive()) {
                     toggleName = "checks_" + this.question.getName();
                  }
                  else {
                     toggleName = "checkn_" + this.question.getName();
                  }
               }

               // Hovering paints both cells in the highlight color and leaving restores this row's
               // color; clicking the cell or the input calls the toggle handler with the input id.
               if (this.scripted) {
                  baseMouseOver = "onMouseOver=\"" + this.toggleFunctionName + "(" + cmd1 + ", " + cmd2 + ", '" + backgroundColor + "')\" onMouseOut=\"" + this.toggleFunctionName + "(" + cmd1 + ", "
                        + cmd2 + ", '" + currentCol + "')\" onClick=\"" + toggleName + "(" + cmd3 + ")\"";
                  tdId = baseMouseOver + " id=" + cmd2;
                  onClick = "onClick=\"" + toggleName + "(" + cmd3 + ")\"";
               }

               String checked = "";

               // Pre-checks boxes whose label value is among the current answers.
               if (((QuestionMulti) this.question).checkValue(new Value(vl2.getNumber()))) {
                  checked = " checked";
               }

               // The string starts inside the cell opened below: box cell first, then the label
               // cell, which wraps the rendered label in a label element tied to the input.
               String cell = "<input type=\"checkbox\" name=\"" + fieldName2 + "\" value=\"" + vl2.getNumber() + "\" id=" + cmd3 + " " + onClick + checked + "></td>";

               cell = cell + "<td" + coloringEnabledId2 + " " + tdId + ">";
               String row = "<td align=\"center\"" + coloringEnabledId2 + " " + baseMouseOver + " id=" + cmd1 + ">" + cell + "<label for=\"" + cmd3 + "\">";

               row = row + renderInput(vl2, rowsPerColumn, isEnabled, onClick) + "</label></td>";

               rowBuffer.addLine(row);
            }
            else if (li2.getType() == 3) {
               // Text elements fill the box column with a blank cell and put their text in the
               // label column, so every row has two cells.
               final String staticTextCell = "<td" + coloringEnabledId2 + ">&nbsp;</td>";
               String content = "";
               if (isEnabled) {
                  content = "<span class=\"tltext\">";
               }

               String closing = "";
               if (isEnabled) {
                  closing = "</span>";
               }

               final TextElement2 te = (TextElement2) li2;

               content += te.getLabelText();
               content += closing;
               rowBuffer.addLine(staticTextCell + "<td" + coloringEnabledId2 + ">" + content + "</td>");
            }

         }

         final int rowsPerTable = hss.getRowsPerTable(this.stateKey);
         final int cellpad = hss.getCellPadding(this.stateKey);
         final int cellspace = hss.getCellSpacing(this.stateKey);
         final int labelWidth = hss.getLabelWidth(this.stateKey);
         final int tableWidthPercent = hss.getTableWidth(this.stateKey);
         final String bcKey = hss.getRowClass(this.stateKey);

         String widthString = "";
         // The width is set only for a positive percentage; the colgroup likewise appears only for
         // a positive label width.
         if (tableWidthPercent > 0) {
            widthString = " width=\"" + tableWidthPercent + "%\"";
         }

         sb.addLine("<table" + widthString + " border=\"0\" cellpadding=\"" + cellpad + "\" cellspacing=\"" + cellspace + "\">");
         if (labelWidth > 0) {
            sb.addLine("<colgroup><col width=\"" + labelWidth + "\"><col></colgroup>");
         }

         // Rows are written two cells each.
         QuestionnaireView.writeRows(sb, rowsPerTable, rowBuffer, bcKey, elements, 2);

         sb.addLine("</table>");
      }

   }

   /**
    * Example: question q5 and number 12 give q5_12m.
    */
   private static String buildFieldName(final String question, final int number) {
      final String fn = question + "_" + new Integer(number).toString() + "m";
      return fn;
   }

   @Override
   public final void writeScripts(final SurveyInterview si, final LineBuffer w) {

      // Without a title no table is written here, so the current answers are pushed into the form
      // document.test by script, each assignment wrapped by wrapTry.
      if (!this.withTitle) {
         w.addLine("<script type='text/javascript'>");
         final LinkedList<ValueLabel> v = ((QuestionMulti) this.question).getLabels().getLabels();
         super.writeAssignments(w, v);

         for (final ValueLabel val : v) {
            final int number = val.getNumber();
            if (((QuestionMulti) this.question).checkValue(new quabedex.base.Value(number))) {
               final String name = this.question.getName();
               final String fieldName = buildFieldName(name, number);
               final String stmt = "document.test." + fieldName + ".checked=true;";
               w.addLine(wrapTry(stmt));
            }
         }

         w.addLine("</script>");
      }

      // Runs the single-check rules once on page load, so boxes that start checked already disable
      // the others.
      if (!this.deselectMode) {
         w.addLine("<script type='text/javascript'>");
         w.addLine("__checkSingle_" + this.question.getName() + "();");
         w.addLine("</script>");
      }
   }

}
