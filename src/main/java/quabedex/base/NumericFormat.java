package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Numeric input format: digit limits, value range and an optional default value.
 * digits holds the minimum and maximum number of integer digits followed by
 * the minimum and maximum number of decimal digits. If no decimal digits are
 * allowed (digits[3] = 0) no decimal separator is used.
 *
 */
public final class NumericFormat implements Named {
    private String name;
    private int[] digits;
    private Expression onValue;
    private double min,max;
    private boolean hasDefault;
    private double defaultValue;
    private DecimalFormat decimalFormat;
    private DecimalFormatSymbols formatSymbols;
    private SurveyInterview context;

    NumericFormat(String name, int[] digits, double min, double max, String options, boolean hasDefault, double defValue, SurveyInterview context) {
	this.name = name;
	this.min = min;
	this.max = max;
	this.context = context;
	this.digits = digits;
	this.hasDefault = hasDefault;
	this.defaultValue = defValue;
	// build the decimal format pattern
	// integer part: one "0" per required integer digit
	String signFiller = "", decimal = "";
	// Example: digits {2,4,1,3} gives pattern "00.0##"; with no minimum integer digits the integer
	// part is "#".
	for(int i=0;i<digits[0];++i) {
	    signFiller = signFiller + "0";
	}
	if (signFiller.length()==0)
	    signFiller = "#";
	if (digits[3] > 0) {
	    // fraction: "0" for required decimals, "#" for optional ones
	    decimal = ".";
	    for(int i=0;i<digits[2];++i) {
		decimal = decimal + "0";
	    }
	    for(int i=digits[2];i<digits[3];++i)
		decimal = decimal + "#";
	    // Only reached when digits[3] > 0, where the loops always add a character, so the ".#"
	    // fallback never applies in practice.
	    if (decimal.length()==1)
		decimal = ".#";
	}
	decimalFormat = new DecimalFormat(signFiller + decimal);
	// US symbols fix the decimal separator to a point regardless of the default locale.
	formatSymbols = new DecimalFormatSymbols(Locale.US);
	decimalFormat.setDecimalFormatSymbols(formatSymbols);

	onValue = this.context.addTextElement(this.name + "_on", options);
    }

    @Override
    public final String getName() {
	return this.name;
    }
    public final String getErrorText() {
	return onValue.toString();
    }

    /**
     * Checks a field value against number syntax, range and digit limits.
     * @param value
     * @return
     */
    public final boolean isValid(String value) {
	// convert to double. Uses -/+/., decimal digits etc.
	String d ="";
	try {
	    // The value is rounded through the pattern first, so range checks use the formatted
	    // number, not the raw input.
	    d = decimalFormat.format(Double.parseDouble(value));
	} catch (NumberFormatException ex) {
	    return false;
	}
	if (!d.matches("[+-]?\\d+\\.?\\d*"))
	    return false;
	boolean isNegative = d.matches("[+-].*");
	double x = Double.parseDouble(d);
	// default is always valid
	if (hasDefault && x==this.defaultValue)
	    return true;
	// check range
	if (x<min || x>max)
	    return false;
	// check digits
	String dstr = value;
	int integer = dstr.length();
	int decimal = 0;
	if (dstr.contains(".")) {
	    String [] parts = dstr.split("\\.");
	    integer = parts[0].length();
	    if (parts.length>1)
		decimal = parts[1].length();
	}
	// A leading minus or plus is removed from the integer digit count.
	if (isNegative)
	    integer--;
	return integer >= digits[0]
		&& integer<=digits[1]
		&& decimal>= digits[2]
		&& decimal<=digits[3];
    }

    /**
     * Returns the digit pattern.
     * @return
     */
    public final int[] getDigits() {
	return digits;
    }
    /**
     * Returns the minimum number of decimal digits.
     * @return
     */
    public final int getMinDecimals() {
	return digits[2];
    }
    public final int getMaxDecimals() {
	return digits[3];
    }
    /**
     * Returns the minimum number of integer digits.
     * @return
     */
    public final int getMinLength() {
	return digits[0];
    }
    public final int getMaxLength() {
	return digits[1];
    }
    /**
     * Indicates whether decimal digits are allowed.
     */
    public final boolean hasDecimals() {
	return digits[3]>0;
    }
    /**
     * The total length of a output field which can be used to display
     * instances of this number.
     * @return
     */
    public final int getDisplayLength() {
	// Example: digits {1,3,0,2} with min -10 gives 3+2+1 for the point +1 for the sign = 7.
	int len = digits[1] + digits[3];
	// 0.0 -> reserve space for the dot
	if (hasDecimals())
	    len++;
	// reserve space for the sign
	if (min<0)
	    len++;
	// make sure the default fits too
	if (hasDefault) {
	    // The default is measured with one decimal at most, e.g. 99.5 needs 4.
	    DecimalFormat def = new DecimalFormat("#0.#");
	    int deflen = def.format(defaultValue).length();
	    len = len<deflen ? deflen : len;
	}
	return len;
    }
    /**
     * Gets the internal DecimalFormat instance used with this numeric type.
     * @return
     */
    public final DecimalFormat getFormat() {
	return decimalFormat;
    }
    /**
     * Returns the string representation of Value v according to this NumericFormat. If the value does not
     * have a valid field value, a blank string is returned and must be checked accordingly.
     *
     * @param v  the value to format
     */
    public final String format(Value v) {
	String field = "";
	// use point as decimal separator
	formatSymbols.setDecimalSeparator('.');
	if (v.isSet())
	    field = decimalFormat.format(v.value);
	return field;
    }
    public final double getMin() {
	return min;
    }
    public final double getMax() {
	return max;
    }
    public final boolean isDefaultAllowed() {
	return hasDefault;
    }
    public final double getDefaultValue() {
	return defaultValue;
    }
}
