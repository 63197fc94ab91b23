package quabedex.base.json.export;

/**
 * Numeric input format of a value label (range, digits, default value and the validation message).
 */
public class JsonNumFormat {
  /**
   * Boxed types, so an unset bound or digit count stays null rather than 0.
   */
  public Double from;
  public Double to;
  public Integer minDecimals;
  public Integer maxDecimals;
  public Integer minPreDecimals;
  public Integer maxPreDecimals;
  public Double nA;
  public String validationMessage;
}
