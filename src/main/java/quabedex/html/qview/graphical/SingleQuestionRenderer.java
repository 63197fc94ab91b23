/*
 * Renders a single-choice question as HTML in one of three layouts: a vertical table of image
 * buttons, a two-row horizontal table, or a drop-down list. The layout and other per-answer
 * settings come from the question's format. writeBody reads those settings into fields, builds a
 * CheckImageButtons writer from the label image maps and writes the markup into the intro buffer.
 * writeHead and writeScripts read the fields that only writeBody assigns, so writeBody must run
 * before them. The chosen value travels through a form field named after the question plus "s",
 * which updateValues parses back into the answer.
 */
package quabedex.html.qview.graphical;

import static quabedex.html.qview.QuestionnaireView.cell;
import static quabedex.html.qview.QuestionnaireView.cellWithAttributes;
import static quabedex.html.qview.QuestionnaireView.imageTag;
import static quabedex.html.qview.QuestionnaireView.inputField;
import static quabedex.html.qview.QuestionnaireView.writeRows;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.ComputeParser;
import quabedex.base.EntityMap;
import quabedex.base.QuestionVariable;
import quabedex.base.ScreenDefinition;
import quabedex.base.SingleQuestion;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyInterview;
import quabedex.base.LineBuffer;
import quabedex.base.TextElement2;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.QuestionView;

public final class SingleQuestionRenderer extends QuestionView {
 private HtmlSurveyState settings;

 /**
  * Answer count of the question, used as the index for every per-answer setting lookup below.
  */
 private int questionIndex;

 private boolean useTable;

 /**
  * 1 is vertical, 2 horizontal and 3 drop-down; any other value renders only the hidden input.
  */
 private int layoutType;

 private CheckImageButtons buttonWriter;

 /**
  * Passed with the style and label maps to GraphicalTools.fillImageMaps, then to the button
  * writer.
  */
 private HashMap<Integer, String> buttonIds = new HashMap<Integer, String>();

 private HashMap<Integer, String> buttonStyles = new HashMap<Integer, String>();

 private HashMap<Integer, String> answerLabels = new HashMap<Integer, String>();

 /**
  * Defaults to the question's getTextFieldMap value and can be overridden by the MINNUMANSWERS
  * property.
  */
 private int minAnswers;

 private int numColumns;

 public SingleQuestionRenderer(SingleQuestion question,
   ScreenDefinition sd) {
  super(question, (HtmlSurveyState) sd);

 }

 @Override
 protected final void updateValues(EntityMap input, SurveyInterview si) {
  SingleQuestion sq = (SingleQuestion) question;

  sq.apply();

  super.updateFromSource(input, sq.getLabels());

  // Checked value
  String strOut = input.firstValue(question.getName() + "s");

  // An absent or empty field leaves the previous answer untouched; otherwise the text is parsed as
  // a double, so "3" becomes 3.0.
  if (CapiActionHandler.isNullOrEmpty(strOut)) {
   return;
  }
  double value = ComputeParser.parseDouble(strOut);
  sq.setAnswer(new Value(value));
 }

 @Override
 public final void writeHead(LineBuffer out) {
  // settings and questionIndex hold what the last writeBody call stored.
  if (GraphicalTools.isGraphical(settings, questionIndex)) {
   GraphicalTools.writeScript(out, question.getName(),
     "gsingleq", null);
  }
  // layout 3 is the drop-down list, which has no image buttons
  if (layoutType != 3) {
   buttonWriter.writeCheckScript(out);
  }
 }

 @Override
 protected final void
   writeBody(LineBuffer intro, boolean full, boolean isPage, SurveyInterview si) {
  SingleQuestion sq = (SingleQuestion) question;
  String qName = sq.getName();
  String elementName = "id_" + qName;
  String imagePath = "./media/" + si.getSurveyName()
    + "/";
  // items holds every label unfiltered and feeds the image maps, while list applies the
  // interview's filter setting and the question index and drives the rendering.
  LinkedList<SurveyElement> items = sq.getLabels().getElements(true, 0);
  LinkedList<SurveyElement> list = sq.getLabels()
    .getElements(si.isIgnoreFilter(), sq.getIndex());

  QuestionVariable v = si.getVariable(question.getName());
  Value values = v.getValue();

  int maxNumer = 0;
  int valueLength = 0;

  // whether any element has an open field
  boolean heterogeneous = false;
  // Any open label marks the list heterogeneous, which widens the vertical layout by one column
  // and gives non-open labels a two-row span.
  for (SurveyElement se : list) {
   if (se.isOpen()) {
    heterogeneous = true;
   }

   // determine the highest value label number
   int v2;
   if (se.getType() == 2) {
    ValueLabel vl = (ValueLabel) se;
    if ((v2 = vl.getNumber()) > maxNumer) {
     maxNumer = v2;
    }
   }
  }

  // Digit width for zero-padded numbers: a highest label of 12 gives 2, so label 7 shows as "07";
  // with no value labels maxNumer stays 0 and the width is 1.
  valueLength = String.valueOf(maxNumer).length();

  settings = (HtmlSurveyState) question.getFormat();
  questionIndex = question.getAnswerCount();
  layoutType = settings.getLayout(questionIndex);
  useTable = settings.isTableShown(questionIndex);
  // Numbers are shown when numbering is configured or keyboard entry is enabled.
  boolean labels = settings.isNumbered(questionIndex)
    || si.isKeyboardEnabled();
  int inputWidth = settings.getInputSize(questionIndex);
  String postScript = sq.getNote();
  boolean multiSelect = settings.isAutoSubmit(questionIndex);
  numColumns = settings.getColumnCount(questionIndex);

  // additional code for MINNUMANSWERS
  minAnswers = sq.getTextFieldMap();

  String minAnswersStr = settings.getProperty(
    GraphicalTools.propertyKey(HTMLGProperties.MINNUMANSWERS), questionIndex);
  // Integer.parseInt throws NumberFormatException on non-numeric property text.
  if (minAnswersStr != null) {
   minAnswers = Integer.parseInt(minAnswersStr);
  }

  String mouseEvent = settings.getProperty(
    GraphicalTools.propertyKey(HTMLGProperties.MOUSEEVENT), questionIndex);

  GraphicalTools.fillImageMaps(items, settings.getProperty(
    GraphicalTools.propertyKey(HTMLGProperties.BUTTON_UNCHECKED),
    questionIndex), settings.getProperty(
    GraphicalTools.propertyKey(HTMLGProperties.BUTTON_CHECKED),
    questionIndex), null, settings.getProperty(
    GraphicalTools.propertyKey(HTMLGProperties.BUTTON_PREVIEW),
    questionIndex), buttonIds, buttonStyles, null,
    answerLabels);

  // The "s" suffix matches the field name read back by updateValues.
  buttonWriter = new CheckImageButtons(question.getName(), "s",
    imagePath, buttonStyles, buttonIds, answerLabels,
    minAnswers);

  buttonWriter.setMouseEvent(mouseEvent);
  buttonWriter.setMultiSelect(multiSelect);
  buttonWriter.setColumns(numColumns);

  if (postScript != null) {
   buttonWriter.setScript(postScript);
  }

  // The drop-down submits through its own select field, so only the button layouts need the hidden
  // input carrying the current value.
  if (layoutType != 3) {
   String inputHtml = buttonWriter.hiddenInputHtml(values);
   intro.addLine(inputHtml);
  }

  LineBuffer myBuf = new LineBuffer();
  Iterator<SurveyElement> ii = list.iterator();

  if (layoutType == 1) {
   // vertical layout
   ValueLabel vl;
   // default colspan
   int colSpan = heterogeneous ? 3 : 2;
   if (labels) {
    colSpan++;
   }
   while (ii.hasNext()) {
    String html = null;
    SurveyElement se = ii.next();
    TextElement2 te;

    // default rowspan
    int rowSpan = heterogeneous ? 2 : 1;

    // In a heterogeneous list a non-open label's text cell spans two rows; an open label's spans
    // one and is followed by its input cell.
    if (se.getType() == 2) {
     vl = (ValueLabel) se;
     int number = vl.getNumber();
     String tagId = elementName + number;
     String imgId = elementName + "_bi" + number;
     // The image is registered as checked when the current value equals this label's number.
     buttonWriter.addLabel(imgId, number, values.equalsValue(number));
     String img = imageTag(imgId);
     String lab = vl.getLabelText();
     String openField = "";
     if (vl.isOpen()) {
      rowSpan = 1;
      openField = inputField(si, sq.openKey(number),
        inputWidth);
     }
     if (labels) {
      html = "\n";
      // Zero-pads the number to valueLength digits, so width 2 and number 5 give "05".
      String num = String.format("%0" + valueLength
        + "d", number);

      html += "  "
        + cell(null, tagId, 1, 1, num,
          CSSClass.QVLABELCELL) + "\n";
     } else {
      html = "\n";
     }

     Map<String, String> map = new HashMap<String, String>();
     map.put("name", tagId);
     map.put("value", String.valueOf(number));
     // adding button cell
     html += "  "
       + cellWithAttributes(map, img, qName,
         CSSClass.QBUTTONCELL) + "\n";

     // adding label cell
     html += "  " + cell(null, tagId, rowSpan, 1, lab,
       CSSClass.QLABELTEXTCELL) + "\n";

     // adding field cell
     if (openField.length() > 0) {
      html += "  " + cell(null, tagId, 1, 1, openField,
        CSSClass.QOPENCELL) + "\n";
     }

    } else if (se.getType() == 3) {
     te = (TextElement2) se;
     String txt = te.getLabelText();
     // adding an empty cell explicitly
     if (labels) {
      html = "\n  "
        + cell(null, null, 1, 1, "&nbsp;",
          CSSClass.QTEXTLABELCELL) + "\n";
     } else {
      html = "\n";
     }

     // Text spans one row more than a label would, so 3 rows in a heterogeneous list and 2
     // otherwise.
     html += "  " + cell(null, null, rowSpan + 1, 1, txt, 
           CSSClass.QTEXTLABELCELL)
       + "\n";
    }
    if (html != null) {
     myBuf.addLine(html);
    }
   }
   // The rows collected in myBuf reach the page only when a table is shown.
   int cellSpan = settings.getRowsPerTable(questionIndex);
   String headerText = settings.getRowClass(questionIndex);
   if (useTable) {
    writeTitle(intro, settings);
    intro.addLine("<table class=\""+QuestionnaireView.cssClassesToString(new CSSClass[] {CSSClass.QTABLE})+"\">\n");
    writeRows(intro, cellSpan, myBuf, headerText, list,
      colSpan);
    intro.addLine("</table>\n");
   }
   return;
  }

  if (layoutType == 2) {
   // horizontal layout
   boolean dir = settings.isReversed(questionIndex);
   String row1 = "<tr>\n";
   String row2 = "<tr>\n";
   ValueLabel vl;

   while (ii.hasNext()) {
    // The label cell spans every cell written for this label in the second row: number and button
    // give 2, an open field adds one more, e.g. 3 with numbering and an open field.
    int colSpan = labels ? 2 : 1;

    SurveyElement se = ii.next();
    TextElement2 te;

    if (se.getType() == 2) {
     vl = (ValueLabel) se;
     int number = vl.getNumber();
     String tagId = elementName + number;
     String imgId = elementName + "_bi" + number;
     buttonWriter.addLabel(imgId, number,
       values.equalsValue(number));
     String img = imageTag(imgId);
     String lab = vl.getLabelText();
     String openField = "";
     if (vl.isOpen()) {
      colSpan++;
      openField = inputField(si, sq.openKey(number),
        inputWidth);
     }

     // adding label cell
     row1 += "  " + cell(null, tagId, colSpan, 1, lab,
       CSSClass.QLABELTEXTCELL) + "\n";

     // adding number cell
     if (labels) {
      String num = String.format("%0" + valueLength
        + "d", number);
      row2 += "  "
        + cell(null, tagId, 1, 1, num,
          CSSClass.QVLABELCELL) + "\n";
     }

     Map<String, String> map = new HashMap<String, String>();
     map.put("name", tagId);
     map.put("value", String.valueOf(number));
     // adding button cell
     row2 += "  "
       + cellWithAttributes(map, img, qName,
         CSSClass.QBUTTONCELL) + "\n";

     // adding field cell
     if (openField.length() > 0) {
      row2 += "  " + cell(null, tagId, 1, 1, openField,
        CSSClass.QOPENCELL) + "\n";
     }

    } else if (se.getType() == 3) {
     te = (TextElement2) se;
     String txt = te.getLabelText();
     // Each text element adds one cell to both rows, keeping the columns of the two rows aligned.
     row1 += "  " + cell(null, null, 1, 1, txt, CSSClass.QTEXTLABELCELL)
       + "\n";
     // adding an empty cell explicitly
     row2 += "  " + cell(null, null, 1, 1, "&nbsp;", CSSClass.QTEXTLABELCELL)
       + "\n";
    }
   }
   row1 += "</tr>\n";
   row2 += "</tr>\n";
   String row;
   // A reversed layout puts the label row above the button row; otherwise buttons come first.
   if (dir) {
    row = row1 + row2;
   } else {
    row = row2 + row1;
   }

   if (useTable) {
    writeTitle(intro, settings);
    intro.addLine("<table class=\""+QuestionnaireView.cssClassesToString(new CSSClass[] {CSSClass.QTABLE})+"\">\n");
    intro.addLine(row);
    intro.addLine("</table>\n");
   }
   return;
  }

  if (layoutType == 3) {
   // drop-down list
   if (useTable) {
    writeTitle(intro, settings);

    // The select uses the same name-plus-"s" field that updateValues reads; only value labels
    // become options, so text elements are skipped.
    intro.addLine("<select name=\""
      + qName + 
      "s\" class=\""+QuestionnaireView.cssClassesToString(new CSSClass[] {CSSClass.QSELECT})+"\">");

    ValueLabel vl;
    while (ii.hasNext()) {
     SurveyElement se = ii.next();
     if (se.getType() == 2) {
      vl = (ValueLabel) se;
      String lab = "";
      if (labels) {
       // With numbering on, label 12 reads as "(12) " followed by its text.
       lab += "(" + vl.getNumber() + ") ";
      }
      lab += vl.getLabelText();
      String selected = "";
      // The option matching the current value is preselected.
      if (values.equalsValue(vl.getNumber())) {
       selected = " selected";
      }
      intro.addLine("  <option value=\""
        + vl.getNumber() + "\"" + selected + ">" + lab
        + "</option>");
     }
    }
    intro.addLine("</select>");
   }
   return;
  }
 }

 @Override
 public final void writeScripts(SurveyInterview si, LineBuffer out) {
  if (layoutType != 3) {
   buttonWriter.writeHoverScript(out);
  }
  // Without a table the markup is not written by writeBody, and a script block is written here
  // instead.
  if (!useTable) {

   out.addLine("<script type='text/javascript'>");
   QuestionVariable v = si.getVariable(((SingleQuestion) question)
     .getName());
   // support scripts only if the variable exists
   if (v != null) {
    // Emits script assignments for the question's labels through the inherited writeAssignments.
    super.writeAssignments(out,
      ((SingleQuestion) question).getLabels().getLabels());

    if (layoutType == 3) {
     Value val = v.getValue();
     if (val.isSet()) {
      // The cast truncates the stored double, so 3.0 becomes 3 in the script.
      int newVal = (int) val.value;
      String fName = question.getName() + "s";
      // The form is addressed as document.test, and the statement is wrapped by wrapTry before
      // output.
      String jscript = "document.test." + fName
        + ".value=" + newVal + ";";
      out.addLine(wrapTry(jscript));
     }
    }
   }
   out.addLine("</script>");
  }
 }

}
