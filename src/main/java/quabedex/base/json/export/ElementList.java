/*
 * Keeps four name lists. Blocks, screens and variables are plain strings, and questions are
 * ElementListQuestion objects that also carry the labels they keep. contains checks all four
 * kinds, and isLabelAllowed combines the question lookup with that question's own label rule.
 */
package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

/**
 * A list of blocks, screens, questions and variables by name: read from a whitelist file
 * (text/&lt;name&gt;, JSON) or collected while parsing.
 */
public class ElementList {
  /**
   * The lookups treat a null list as empty, but the add methods expect the list to be present.
   */
  private List<String> blocks = new LinkedList<>();
  private List<String> screens = new LinkedList<>();
  private List<ElementListQuestion> questions = new LinkedList<>();
  private List<String> variables = new LinkedList<>();

  public final boolean containsBlock(String name) {
    return blocks != null && blocks.contains(name);
  }

  public final boolean containsScreen(String name) {
    return screens != null && screens.contains(name);
  }

  public final boolean containsQuestion(String name) {
    return getQuestion(name) != null;
  }

  public final boolean containsVariable(String name) {
    return variables != null && variables.contains(name);
  }

  public final boolean contains(String name) {
    return containsBlock(name) || containsScreen(name) || containsQuestion(name) || containsVariable(name);
  }

  public final boolean isEmpty() {
    return (blocks == null || blocks.isEmpty()) && (screens == null || screens.isEmpty())
        && (questions == null || questions.isEmpty()) && (variables == null || variables.isEmpty());
  }

  public final void addBlock(String name) {
    blocks.add(name);
  }

  public final void addScreen(String name) {
    screens.add(name);
  }

  public final void addQuestion(String name) {
    questions.add(new ElementListQuestion(name));
  }

  /**
   * Linear search that returns the first question with an equal name, so a duplicate added later
   * is never found.
   */
  public final ElementListQuestion getQuestion(String name) {
    if (questions != null) {
      for (ElementListQuestion q : questions) {
        if (q.getName().equals(name)) {
          return q;
        }
      }
    }
    return null;
  }

  /**
   * A label is allowed when its question is listed and keeps the label.
   */
  public final boolean isLabelAllowed(String question, int label) {
    // An unlisted question allows no label, and a listed question without a label list allows
    // every label.
    ElementListQuestion q = getQuestion(question);
    return q != null && q.isLabelAllowed(label);
  }
}
