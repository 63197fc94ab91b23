/*
 * Word token, type 2, holding a given string or a run of characters read up to a delimiter.
 */
package quabedex.base.tokenizer;

public final class WordToken extends TextToken {
    public WordToken(String s) {
        this.text = s;
    }

    /**
     * Reads until a delimiter and pushes it back for the enclosing list: from "abc;" it takes
     * "abc" and leaves ';'.
     */
    public WordToken(CharStream source) {
        try {
            StringBuilder sb = new StringBuilder();

            char ch;
            while (!isDelimiter(ch = source.read())) {
                sb.append(ch);
            }

            this.text = sb.toString();
            source.unread();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final int getType() {
        return 2;
    }
}
