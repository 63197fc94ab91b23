package quabedex.base;

import quabedex.base.tokenizer.TokenList;

/**
 * Statement source of the script parsers: hands out one statement at a time and can give the last
 * one back once, so that a sub-parser can leave a statement it does not know to its caller.
 */
public interface Resettable {

	/**
	 * @return true while a statement is left to read
	 */
	boolean isAnswered();

	/**
	 * @return the next statement
	 */
	TokenList getTextToken();

	/**
	 * Pushes the statement last read back, so the next getTextToken returns it again.
	 */
	void clearAnswer();
}
