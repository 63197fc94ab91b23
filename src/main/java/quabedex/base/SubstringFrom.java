package quabedex.base;

/**
 * Drops the first size characters; a shorter value gives an empty text.
 */
final class SubstringFrom extends SizedObject {

	SubstringFrom(int size) {
		this.size = size;
	}

	@Override
	public final String transform(String value) {
		// min keeps the start inside the text: "abc" with size 5 gives "", not an exception.
		return value.substring(Math.min(this.size, value.length()));
	}

}
