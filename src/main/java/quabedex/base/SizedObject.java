package quabedex.base;

/**
 * A string transform that works with a number of characters.
 */
abstract class SizedObject extends StringTransform {
	/**
	 * Number of characters a subclass transform works with; each subclass constructor shown sets
	 * it once.
	 */
	protected int size;
}
