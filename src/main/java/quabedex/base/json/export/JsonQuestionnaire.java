/*
 * Builds an export snapshot of a survey interview. It holds the survey arguments, the given labels
 * joined into one string, the variables chosen for export and, when asked, the variables used for
 * text replacement. It also holds one element for each child of the main block: a screen for final
 * children and a nested block for the rest.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Block;
import quabedex.base.QuestionVariable;
import quabedex.base.SurveyInterview;
import quabedex.base.Variable.VARTYPE;
import quabedex.base.enums.QTYPE;

public class JsonQuestionnaire {

  private String defines;
  private List<JsonQElement> exported;
  private List<JsonQElement> textReplacements;
  private String lrs;
  private List<JsonQElement> main;
  private QTYPE type = QTYPE.block;

  public JsonQuestionnaire(SurveyInterview I, List<String> labels, boolean set, boolean r) {
    super();
    defines = I.getSurveyArgs();
    main = new LinkedList<>();
    lrs = "";
    // Labels are joined with single spaces and no trailing space, so ["a","b"] gives "a b"; an
    // empty list leaves "".
    if (!labels.isEmpty()) {
      for (int i = 0; i < labels.size(); i++) {
        lrs = lrs.concat(labels.get(i));
        if (i + 1 < labels.size()) {
          lrs = lrs.concat(" ");
        }
      }
    }
    for (QuestionVariable V : I.getVariables()) {
      // A variable is exported only if it is assigned, not a system variable, and its name does
      // not end in ".duration"; the list stays null until the first match.
      if (V.isAssigned() && !V.isSys() && !V.getName().endsWith(".duration")) {
        if (exported == null) {
          exported = new LinkedList<>();
        }
        exported.add(new JsonVariable(V, true));
      }
      // With r true, non-system GROUP and TEXTELEMENT variables are also collected, so one
      // variable can appear in both lists.
      if (r && !V.isSys() && (V.getVarType() == VARTYPE.GROUP || V.getVarType() == VARTYPE.TEXTELEMENT)) {
        if (textReplacements == null) {
          textReplacements = new LinkedList<>();
        }
        textReplacements.add(new JsonVariable(V, true));
      }
    }
    Block[] childs;
    for (Block B : childs = I.mainBlock.getChildren()) {
      if (B.isFinal()) {
        main.add(new JsonScreen(B.getQuestion(), true));
      } else {
        main.add(new JsonBlock(B, true));
      }
    }
  }
}
