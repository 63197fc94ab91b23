package quabedex.base;

/**
 * Identity transform that does not change any input.
 */
final class IdentityTransform extends StringTransform {
	@Override
	public final String transform(String arg) {
		// Returns the argument itself, including null.
		return arg;
	}
}
