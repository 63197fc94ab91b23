package quabedex.base.json.export;

import java.util.LinkedList;

import quabedex.base.AbstractQuestion2;
import quabedex.base.ElementGroup;
import quabedex.base.Expression;
import quabedex.base.Question;
import quabedex.base.Screen2;

/**
 * JSON form of a question on a screen: type, texts and, for questions with labels, its labels.
 */
public class JsonQuestion extends JsonQElement {

  public JsonQuestion(AbstractQuestion2 q, Screen2 S, boolean set) {
    super(q, set);
    type = q.getType();
    text = textOf(q.getQuestionText(), set);
    preHelptext = textOf(q.getPreHelpText(), set);
    postHelptext = textOf(q.getPostHelpText(), set);
    preInterviewerHelptext = textOf(q.getPreInterviewerHelpText(), set);
    postInterviewerHelptext = textOf(q.getPostInterviewerHelpText(), set);
    // Only a Question carries labels. Other kinds leave labels null.
    if (q instanceof Question) {
      ElementGroup g = ((Question) q).getLabels();
      // An empty group sets no labels list, so it is left out rather than written as an empty
      // list.
      if (g != null && g.childCount() > 0) {
        labels = new LinkedList<>();
        JsonLabelgroup.addLabels(g, labels, set);
      }
    }
  }

  /**
   * Line breaks are folded into spaces; an empty text gives null, as on the screen.
   */
  private static String textOf(Expression e, boolean set) {
    if (e == null) {
      return null;
    }
    // With set, the expression is evaluated; otherwise its unevaluated text is used.
    String s = set ? e.evaluate() : e.toString();
    if (s == null) {
      return null;
    }
    // Example: "a\r\nb " becomes "a b". A run of mixed \r and \n counts as one break.
    s = s.replaceAll("[\\r\\n]+", " ").trim();
    // A text that is blank after trimming also gives null.
    return s.length() == 0 ? null : s;
  }
}
