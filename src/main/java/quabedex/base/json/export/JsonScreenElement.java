package quabedex.base.json.export;

/**
 * One cell of a screen's layout: the question variable shown there and its position.
 */
public class JsonScreenElement {
  private String name;
  private int column;
  private int row;

  public JsonScreenElement(String name, int column, int row) {
    this.name = name;
    this.column = column;
    this.row = row;
  }
}
