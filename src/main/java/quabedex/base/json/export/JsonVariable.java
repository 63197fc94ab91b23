/*
 * Exports a QuestionVariable, setting its type plus one detail chosen by its kind. Compute
 * variables get their token string, groups get value labels, arrays get their size and text
 * elements get their stored text. Other kinds keep only what the superclass sets.
 */
package quabedex.base.json.export;

import java.util.LinkedList;

import quabedex.base.GroupVariable;
import quabedex.base.LabelChain;
import quabedex.base.ProxyVariable;
import quabedex.base.QArray;
import quabedex.base.QuestionVariable;
import quabedex.base.TextElement;
import quabedex.base.enums.QTYPE;

public class JsonVariable extends JsonQElement {

  public JsonVariable(QuestionVariable V, boolean set) {
    super(V, set);
    switch (V.getVarType()) {
      case COMPUTE:
        type = QTYPE.compute;
        // Relies on COMPUTE variables being ProxyVariable instances, or the cast throws.
        ProxyVariable PV = (ProxyVariable) V;
        initial = PV.getTokenString();
        break;
      case GROUP:
        type = QTYPE.group;
        GroupVariable GV = (GroupVariable) V;
        LabelChain C;
        // The label list is created only for a non-empty chain, and every link is then added in
        // chain order.
        if ((C = GV.getLabels()) != null) {
          if (labels == null) {
            labels = new LinkedList<>();
          }
        }
        while (C != null) {
          labels.add(new JsonValueLabel(C, set));
          C = C.getNext();
        }
        break;
      case QARRAY:
        type = QTYPE.array;
        QArray QA = (QArray) V;
        size = QA.size();
        break;
      case TEXTELEMENT:
        type = QTYPE.textelement;
        TextElement TE = (TextElement) V;
        this.initial = TE.getStoredText();
        break;
    }
  }

}
