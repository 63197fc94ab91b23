package quabedex.base;

/**
 * One message of a check result: its text (a message or a file name), its kind and the name of
 * the question or screen it belongs to.
 */
public final class MediaEntry {

	/**
	 * The fields are public and mutable; the constructor only stores its arguments.
	 */
	public String text;
	public int kind;
	public String source;

	public MediaEntry(String text, int kind, String source) {
		this.text = text;
		this.kind = kind;
		this.source = source;
	}
}
