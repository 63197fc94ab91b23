/*
 * Parses a three-token text field spec whose second token must be of type 8. A type-3 third token
 * becomes custom text. A type-2 third token must name a TEXTFIELD constant other than custom.
 */
package quabedex.base;

import quabedex.base.enums.TEXTFIELD;
import quabedex.base.tokenizer.Token;

public final class TextFieldSpec {

	public final TEXTFIELD getType() {
		return this.type;
	}

	public final String getText() {
		return this.custom;
	}

	public static TextFieldSpec parse(Token[] c, Logger log) {
		if (c.length == 3) {
			if (c[1].getType() == 8) {
				TextFieldSpec tfsp;
				if (c[2].getType() == 3) {
					tfsp = new TextFieldSpec(TEXTFIELD.custom);
					tfsp.custom = c[2].getText();
					return tfsp;
				}
				if (c[2].getType() == 2) {
					try {
						// The name is lowercased before lookup. An unknown name throws, and the
						// exception is caught and ends in the error path below.
						TEXTFIELD t = TEXTFIELD.valueOf(c[2].getText().toLowerCase());
						if (t != TEXTFIELD.custom) {
							tfsp = new TextFieldSpec(t);
							return tfsp;
						}
					} catch (Exception exc) {
						// ignore
					}
				}
			}
		}
		// Every failure logs the first token's text and returns null, so c must hold at least one
		// token.
		if (log.isEnabled())
			log.error(c[0].getText());
		return null;
	}

	public final Expression getSpec() {
		return this.spec;
	}

	public final void setSpec(Expression spec) {
		this.spec = spec;
	}

	private TextFieldSpec(TEXTFIELD tf) {
		this.type = tf;
	}

	private TEXTFIELD type;
	private String custom;
	private Expression spec;

}
