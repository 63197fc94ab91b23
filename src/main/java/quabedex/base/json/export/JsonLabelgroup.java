package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ElementGroup;
import quabedex.base.SurveyElement;
import quabedex.base.TextElement2;
import quabedex.base.ValueLabel;
import quabedex.base.enums.LABELTYPE;

/**
 * A group of labels with its own labels, in the order of the element group.
 */
public class JsonLabelgroup extends JsonLabelEntity {

  private List<JsonLabelEntity> labels;

  public JsonLabelgroup(ElementGroup g, boolean set) {
    // A group has no text of its own. Only type and labels are filled.
    super(null, set);
    type = LABELTYPE.group;
    labels = new LinkedList<>();
    addLabels(g, labels, set);
  }

  /**
   * Adds the children of the group: value labels (padded to the group's width), text labels and
   * nested groups.
   */
  public static void addLabels(ElementGroup g, List<JsonLabelEntity> list, boolean set) {
    for (SurveyElement e : g.getChildren(true)) {
      if (e instanceof ValueLabel) {
        // Every value label is padded to the group's width, not to a width of its own.
        list.add(new JsonValueLabel((ValueLabel) e, g.getWidth(), set));
      } else if (e instanceof TextElement2) {
        list.add(new JsonTextLabel((TextElement2) e, set));
      } else if (e instanceof ElementGroup) {
        // Nested groups recurse, so the output nests as deep as the groups do. Children of other
        // kinds are left out.
        list.add(new JsonLabelgroup((ElementGroup) e, set));
      }
    }
  }
}
