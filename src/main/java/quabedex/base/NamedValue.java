package quabedex.base;

/**
 * Immutable name and value pair; the value may be any object, such as the Token[] parameters read
 * by the question writers.
 */
public final class NamedValue implements Named {

	private Object value;
	private String name;

	/**
	 * constructor
	 * 
	 * @param name
	 *            name of the named item
	 * @param value
	 *            value of the named item
	 */
	
	public NamedValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * gets the value of the "named value"
	 * 
	 * @return item value
	 */
	public final Object getValue() {
		return this.value;
	}
}
