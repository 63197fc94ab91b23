package quabedex.base.json.export;

import quabedex.base.SurveyElement;
import quabedex.base.enums.LABELTYPE;

/**
 * Base of the exported labels (value labels, text labels, label groups): the label's text (an
 * element's label text, a group variable's category text) and the fields a subclass fills.
 */
public class JsonLabelEntity {
  protected LABELTYPE type;
  protected String text;
  protected Integer labelvalue;
  protected String displayValue;
  protected Boolean hasOpen;
  protected JsonNumFormat numFormat;

  public JsonLabelEntity(Object label, boolean set) {
    // Elements give their label text and other objects their toString(). A null label leaves text
    // null.
    if (label instanceof SurveyElement) {
      text = ((SurveyElement) label).getLabelText();
    } else if (label != null) {
      text = label.toString();
    }
  }
}
