package quabedex.base;

/**
 * strcutright(target, source, n): the text of source without its last n characters.
 */
final class DropSuffix extends DropPrefix {

	DropSuffix(String targetName, String sourceName, int count) {
		// Only the transform differs; lookup and null handling come from DropPrefix.
		super(targetName, sourceName, new SubstringDropLast(count));
	}
}
