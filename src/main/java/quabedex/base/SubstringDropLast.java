package quabedex.base;

/**
 * Drops the last size characters; a shorter value gives an empty text.
 */
final class SubstringDropLast extends SizedObject {

	SubstringDropLast(int size) {
		this.size = size;
	}

	@Override
	public final String transform(String value) {
		// max(0, ...) keeps the end index from going negative: "abc" with size 5 gives "".
		return value.substring(0, Math.max(0, value.length() - this.size));
	}

}
