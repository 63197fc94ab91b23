package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One entry of a data list (text/&lt;datalist&gt;, a JSON list): a numeric label, its text and
 * named attributes, each a single text or a list of texts.
 */
public class ListData {
  private Integer label;
  private String text;
  private Map<String, Object> attributes;

  public final Integer getLabel() {
    return label;
  }

  public final String getText() {
    return text;
  }

  /**
   * The attribute as text, or null when it is missing or a list.
   */
  public final String getAttribute(String name) {
    Object value = attributes == null ? null : attributes.get(name);
    // A list is not flattened into text; getAttributeValues reads it.
    if (value == null || value instanceof List) {
      return null;
    }
    return value.toString();
  }

  /**
   * The values of a list attribute, or null when it is missing or no list.
   */
  public final List<String> getAttributeValues(String name) {
    Object value = attributes == null ? null : attributes.get(name);
    if (!(value instanceof List)) {
      return null;
    }
    // Builds a new list on every call, so changing it does not touch the attributes.
    List<String> values = new LinkedList<>();
    for (Object v : (List<?>) value) {
      // Each element goes through String.valueOf, so a null element becomes "null".
      values.add(String.valueOf(v));
    }
    return values;
  }
}
