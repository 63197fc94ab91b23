package quabedex.base.tokenizer;

/**
 * Syntax error found while splitting script text into tokens. It is unchecked, so that it passes
 * through the readers and constructors up to the code that reports it.
 */
public class TokenizerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only the message; no cause is attached.
	 */
	public TokenizerException(String message) {
		super(message);
	}
}
