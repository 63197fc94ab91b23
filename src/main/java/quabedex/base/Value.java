package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import quabedex.base.enums.VARSTATE;

/**
 * Datatype that represents a numerical value of the quabedex scripting language.
 *
 */
public final class Value implements Comparable {
	/**
	 * The real value of the value object.
	 */
	public double value;
	/**
	 * The state of the value object.
	 */
	public VARSTATE state;

	/**
	 * Create an new empty value object in state 'set' and with value 0.0.
	 */
	public Value() {
		// value keeps the field default 0.0.
		state = VARSTATE.set;
	}

	/**
	 * Create an new value object in state 'set' set to a given value.
	 * 
	 * @param value the value to construct the value object with.
	 */
	public Value(double value) {
		state = VARSTATE.set;
		this.value = value;
	}

	/**
	 * Create an new value object in a given state with value 0.0.
	 * 
	 * @param value ignored, the value object is set to 0.0.
	 * @param state the state to construct the value object with.
	 */
	public Value(double value, VARSTATE state) {
		// The value argument is ignored, so the result is always 0.0 in the given state.
		this.value = 0.0;
		this.state = state;
	}

	/**
	 * Create an new value object in from a value readable as a string.
	 * 
	 * @param value the string value to construct the value object with.
	 */
	public Value(String value) {
		parse(value);
	}

	/**
	 * Create an new value object as a copy ot another value object.
	 * 
	 * @param src the value object to copy values and state from.
	 */
	public Value(Value src) {
		// src must not be null.
		copyFrom(src);
	}

	public static Value missing() {
		return new Value(0.0, VARSTATE.missing);
	}

	/**
	 * Copies all properties of a Value object into this value object.
	 * 
	 * @param src
	 *            the source Value object to copy the properties from.
	 */
	public final void copyFrom(Value src) {
		value = src.value;
		state = src.state;
	}

	/**
	 * Parses a Value object from a string. If the string is not numerical, the new object will created in state missing and with value
	 * 0.0.
	 * 
	 * @param str
	 *            the string to parse.
	 */
	public final void parse(String str) {
		state = VARSTATE.missing;
		value = 0.0;

		// Null, empty, "m" and text that cannot be parsed all give missing with 0.0. For example
		// "abc" is missing, while "2.5" is set to 2.5.
		if (CapiActionHandler.isNullOrEmpty(str)) {
			return;
		}

		if (str.equals("m")) {
			return;
		}

		try {
			// Double.parseDouble also accepts surrounding spaces, "NaN" and "Infinity".
			value = Double.parseDouble(str);
			state = VARSTATE.set;
		}
		catch (NumberFormatException ex) {}
	}

	/**
	 * Checks if the Value object is in state set. The check is false, if the state is not VARSTATE.set.
	 * 
	 * @return true if the state is equal to VARSTATE.set, false otherwise.
	 */
	public final boolean isSet() {
		if (state == VARSTATE.set) {
			return (true);
		}
		return (false);
	}

	/**
	 * Checks if the Value object is in state set and has a given value.
	 * 
	 * @param check
	 *            the value to compare the Value object with.
	 * @return true if the state is equal to VARSTATE.set and the value is equal to check, false otherwise.
	 */
	public final boolean equalsValue(double check) {
		if (!isSet()) {
			return (false);
		}
		// Exact comparison, without the tolerance used by equals().
		if (check == value) {
			return (true);
		}
		return (false);
	}

	/**
	 * Checks if the Value object is in state VARSTATE.missing.
	 * 
	 * @return true if the state is equal to VARSTATE.missing, false otherwise.
	 */
	public final boolean isMissing() {
		if (state == VARSTATE.missing) {
			return (true);
		}
		return (false);
	}

	/**
	 * Compares two Value objects. Values that are not set are ordered after set values.
	 * 
	 * @param other
	 *            the Value object to compare this Value object with.
	 * @return an integer code indicating the comparison result: 0 - equal, 1 - greater than, -1 - smaller than.
	 *         -1 is also returned when other is null, or not set while this Value object is set.
	 */
	public final int compareValue(Value other) {
		// other is null or not set -> -1 (0 if both are not set)
		if ((other == null) || !other.isSet()) {
			// Two unset values compare equal, and null sorts first. Ascending order is then, for
			// example, 1, 2, m.
			return (((other != null) && !isSet()) ? 0 : -1);
		}
		// this is not set, other is set -> 1
		else if (!isSet()) {
			return (1);
		}

		// full comparison necessary
		if (value == other.value) {
			return (0);
		}
		else if (value < other.value) {
			return (-1);
		}
		else {
			return (1);
		}
	}

	/**
	 * Set the object to represent a missing value.
	 */
	public final void setMissing() {
		state = VARSTATE.missing;
		value = 0.0;
	}

	/**
	 * Return the value string. In case the state is 'missing', an 'm' will be returned.
	 * 
	 * @return the value as a string or 'm' when missing.
	 */
	@Override
	public final String toString() {
		switch (state) {
			case missing:
				return ("m");
			default:
				// Every state except missing, not just set, is printed as a number.
				return (Variable.decimalFormat.format(value));
		}
	}

	/**
	 * Compares two Value objects.
	 * 
	 * @param obj the object to compare with this object.
	 * @return true when the values are equal within the defined epsilon range, false otherwise.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof Value)) {
			return (false);
		}

		final Value ca = (Value) obj;

		// Different states are never equal, so a missing 0.0 differs from a set 0.0.
		if (ca.state != state) {
			return (false);
		}

		// for now, use hardcoded epsilon
		final double eps = 1e-3;
		final double dif = Math.abs(value - ca.value);

		// The tolerance is 0.001, so 1.0 and 1.0005 are equal, while 1.0 and 1.002 are not.
		if (dif < eps) {
			return (true);
		}

		return (false);
	}

	/**
	 * Compares two Value objects.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public final int compareTo(Object obj) {
		// Throws ClassCastException for an argument that is not a Value.
		return (compareValue((Value) obj));
	}
}
