/*
 * Reads a double-quoted literal whose opening quote the caller has consumed, storing the unescaped
 * text under type 3.
 */
package quabedex.base.tokenizer;

final class StringLiteralToken extends TextToken {
    StringLiteralToken(CharStream source) throws TokenizerException {
        source.setSkipComments(false);
        StringBuilder sb = new StringBuilder();
        char ch;
        // If input ends before a closing quote, text is never assigned and stays null.
        while ((ch = source.read()) != '\uffff') {
            if (ch == '\\') {

                ch = source.read();
                if (ch == '\uffff') {
                    break;
                }

                // Only \\ and \" are accepted; \n, for one, throws a TokenizerException.
                switch (ch) {
                case '\\':
                case '"':
                    sb.append(ch);
                    break;
                default:
                    throw new TokenizerException("invalid escape sequence (\\...)");
                }
            } else {
                if (ch == '"') {
                    this.text = sb.toString();
                    break;
                }

                sb.append(ch);
            }
        }

        source.setSkipComments(true);
    }

    @Override
    public final int getType() {
        return 3;
    }
}
