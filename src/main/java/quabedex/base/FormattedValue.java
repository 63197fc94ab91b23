package quabedex.base;

/** Administrates formatted values for use in interviews where variables have
 * a NumericFormat.
 *
 */
public final class FormattedValue implements Named {
    private String m_name;
    public Value value;
    private String formatted;
    public boolean valid;

    public FormattedValue(String name) {
	m_name = name;
	formatted = "";
	valid = true;
	value = new Value();
    }

    @Override
    public final String getName() {
	return m_name;
    }
    public final void setValue(Value v) {
	value.copyFrom(v);
    }
    /**
     * The formatted text is refreshed only when the value actually changes; an equal value keeps
     * any text set through setFormatted.
     */
    public final void updateValue(Value newval, NumericFormat fmt) {
	if (!this.value.equals(newval)) {
	    // new value assigned, update the formatted text
	    setValue(newval);
	    formatted = fmt.format(this.value);
	}
    }
    public final String format(NumericFormat fmt) {
	formatted = fmt.format(this.value);
	return formatted;
    }
    public final void setFormatted(String formatted) {
	this.formatted = formatted;
    }
}
