package quabedex.base.json.export;

import java.util.List;

/**
 * A whitelisted question: the items and labels it keeps (no list: all of them).
 */
public class ElementListQuestion {
  private String name;
  private List<Integer> items;
  private List<Integer> labels;

  public ElementListQuestion(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public final boolean isItemAllowed(int item) {
    // A null list allows every item. An empty list allows none.
    return items == null || items.contains(item);
  }

  final boolean isLabelAllowed(int label) {
    return labels == null || labels.contains(label);
  }
}
