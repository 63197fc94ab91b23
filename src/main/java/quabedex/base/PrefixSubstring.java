/*
 * Cuts a string to its first size characters. Shorter input throws
 * StringIndexOutOfBoundsException.
 */
package quabedex.base;

final class PrefixSubstring extends SizedObject {

	PrefixSubstring(int size) {
		this.size = size;
	}

	@Override
	public final String transform(String value) {
		return value.substring(0, this.size);
	}

}
