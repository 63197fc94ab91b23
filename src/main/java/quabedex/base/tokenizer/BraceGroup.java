/*
 * Parses the body of a '{' ... '}' block whose opening brace was already read: a run of
 * statements, each a type-1 TokenList, plus any nested bracket groups directly inside.
 */
package quabedex.base.tokenizer;

import java.util.LinkedList;

final class BraceGroup extends TokenList {
    BraceGroup(CharStream source, TokenList parent) {
        // The superclass constructor calls the overridden parseTokens, so parsing runs before any
        // field this class might add is initialized.
        super(source, 6, parent);
    }

    @Override
    protected final void parseTokens(CharStream source) {
        tokens = new LinkedList();

        char ch;
        while ((ch = source.read()) != '\uffff' && ch != '}') {
            if (!isWhitespace(ch)) {
                switch (ch) {
                case '(':
                    tokens.add(new TokenList(source, 4, this));
                    break;
                case '[':
                    tokens.add(new TokenList(source, 5, this));
                    break;
                case '{':
                    tokens.add(new BraceGroup(source, this));
                    break;
                default:
                    // A statement stops before '}' and pushes it back, so this loop sees it and
                    // ends.
                    source.unread();
                    tokens.add(new TokenList(source, 1, this));
                }
            }
        }
    }

    @Override
    public final int getType() {
        return 6;
    }
}
