package quabedex.base.json.model;

/**
 * One point of a plot answer, read from the JSON list [{"x":..,"y":..}, ...].
 */
public class Coordinates {
  /**
   * Boxed, so a point without x or y leaves that field null rather than 0.
   */
  private Double x;
  private Double y;

  public final Double getX() {
    return x;
  }

  public final Double getY() {
    return y;
  }
}
