package quabedex.base.json.export;

import java.util.List;

import quabedex.base.Named;
import quabedex.base.enums.QTYPE;

/**
 * Base of the elements of the questionnaire export (blocks, screens, questions, variables): the
 * fields a subclass fills are written, unset fields stay null and are left out of the JSON.
 */
public class JsonQElement {

  /**
   * Reference types only, so a field a subclass does not fill stays null and is left out.
   */
  protected String name;
  protected String text;
  protected QTYPE type;
  protected String initial;
  protected List<JsonLabelEntity> labels;
  protected Integer size;
  protected String preHelptext;
  protected String postHelptext;
  protected String preInterviewerHelptext;
  protected String postInterviewerHelptext;

  /**
   * The element's name is taken from the exported object; set tells whether texts are evaluated.
   */
  public JsonQElement(Object element, boolean set) {
    // Only Named objects give a name; for any other object the name stays null.
    if (element instanceof Named) {
      name = ((Named) element).getName();
    }
  }
}
