/*
 * Parses a statement or bracketed group from a CharStream into tokens, recursing at each '(', '['
 * or '{' so a statement becomes a tree of TokenList nodes. The type code gives the kind: 1 for a
 * statement ended by ';', 4 parentheses, 5 brackets, 6 brace groups via BraceGroup. Parsing runs
 * in the constructor: a nested list consumes its characters through its closing bracket, so the
 * outer loop resumes right after it. getText and getContent turn the tree back into text.
 */
package quabedex.base.tokenizer;

import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TokenList extends Token {
    /**
     * Filled by parseTokens during construction, in source order.
     */
    protected List<Token> tokens;
    /**
     * Null for a top-level statement; a statement checks it to tell whether it sits in a brace
     * group.
     */
    private TokenList parent;
    private int type;

    /**
     * Reads one top-level statement, ending at ';' or end of input.
     */
    TokenList(CodeSource source, LineCounter lineCounter) {
        CharStream stream = new CharStream(source, lineCounter);
        this.type = 1;
        this.parent = null;
        this.parseTokens(stream);
    }

    /**
     * Expects the stream positioned just after the list's opening character.
     */
    TokenList(CharStream source, int type, TokenList parent) {
        this.type = type;
        this.parent = parent;
        this.parseTokens(source);
    }

    public TokenList(String s, LineCounter lineCounter) {
        ReaderSource rs = new ReaderSource(new StringReader(s));
        CharStream stream = new CharStream(rs, null);
        this.parseTokens(stream);
    }

    public final Token[] toArray() {
        return this.tokens.toArray(new Token[0]);
    }

    public final List<Token> getTokens() {
        return this.tokens;
    }

    /**
     * Script text of the tokens without the enclosing brackets: the statements of a brace group get
     * their ';' back, string literals their quotes with '\' and '"' escaped again.
     */
    public final String getContent() {
        StringBuilder sb = new StringBuilder();
        for (Token t : this.tokens) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (t.getType() == 3) {
                sb.append('"').append(t.getText().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else if (t instanceof TokenList) {
                // A brace group holding a = 1 and b renders as {a = 1; b;}.
                int type = t.getType();
                sb.append(type == 4 ? "(" : type == 5 ? "[" : type == 6 ? "{" : "");
                sb.append(((TokenList) t).getContent());
                sb.append(type == 4 ? ")" : type == 5 ? "]" : type == 6 ? "}" : type == 1 ? ";" : "");
            } else {
                sb.append(t.getText());
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TokenList ( ");
        Iterator it = this.tokens.iterator();

        while (it.hasNext()) {
            Token t = (Token) it.next();
            sb.append(t.toString());
            sb.append(';');
        }

        sb.append(' ');
        sb.append(')');
        return sb.toString();
    }

    @Override
    public int getType() {
        return this.type;
    }

    public final int size() {
        return this.tokens.size();
    }

    /**
     * Reads until this list's closing character, handing each character to the matching token
     * constructor; nested lists and words read ahead on the same stream.
     */
    protected void parseTokens(CharStream source) {
        try {
            this.tokens = new LinkedList();
            char ch = 0;

            while ((ch = source.read()) != '\uffff') {
                // ')' throws in a statement or brackets, ';' inside parentheses or brackets, ']'
                // anywhere but brackets.
                switch (ch) {
                case ')':
                    if (this.type == 1 || this.type == 5) {
                        throw new TokenizerException("')' not allowed here");
                    }
                    break;
                case ';':
                    if (this.type == 4 || this.type == 5) {
                        throw new TokenizerException("';' not allowed here");
                    }
                    break;
                case ']':
                    if (this.type != 5) {
                        throw new TokenizerException("']' not allowed here");
                    }
                    break;
                case '}':
                    // A statement inside a brace group may end without ';': pushing '}' back lets
                    // BraceGroup read it and close. A brace group's own '}' is read by BraceGroup,
                    // so any other '}' is an error.
                    if (this.type == 1 && this.parent != null && this.parent.getType() == 6) {
                        source.unread();
                        return;
                    }

                    throw new TokenizerException("'}' not allowed here");
                }

                // the closing character of this list ends it
                if (this.type == 4 && ch == ')' || this.type == 5 && ch == ']' || this.type == 6 && ch == '}' || this.type == 1 && ch == ';') {
                    return;
                }

                if (!isWhitespace(ch)) {
                    switch (ch) {
                    case '%':
                        this.tokens.add(new ModuloToken());
                        break;
                    case '(':
                        this.tokens.add(new TokenList(source, 4, this));
                        break;
                    case '*':
                        this.tokens.add(new MultiplyToken());
                        break;
                    case '+':
                        this.tokens.add(new PlusToken());
                        break;
                    case ',':
                        this.tokens.add(new CommaToken());
                        break;
                    case '-':
                        this.tokens.add(new MinusToken());
                        break;
                    case '/':
                        this.tokens.add(new DivideToken());
                        break;
                    case '=':
                        this.tokens.add(new EqualsToken());
                        break;
                    case '[':
                        this.tokens.add(new TokenList(source, 5, this));
                        break;
                    case '{':
                        this.tokens.add(new BraceGroup(source, this));
                        break;
                    case '"':
                        this.tokens.add(new StringLiteralToken(source));
                        break;
                    default:
                        // The character is pushed back so WordToken reads it as its first.
                        source.unread();
                        this.tokens.add(new WordToken(source));
                    }
                }
            }

        } catch (Throwable t) {
            // Rethrows failures, such as TokenizerException from nested parsing, unchanged and
            // with no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Adds brackets around groups and quotes around literals, one space between tokens except
     * after "num" ignoring case; unlike getContent, literal text isn't re-escaped and statements
     * get no ';'.
     */
    @Override
    public final String getText() {
        StringBuilder sb = new StringBuilder();
        if (this.type == 4) {
            sb.append('(');
        } else if (this.type == 5) {
            sb.append('[');
        } else if (this.type == 6) {
            sb.append('{');
        }

        String text;
        // The update step appends text after the body has added quotes and the trailing space.
        for (Iterator it = this.tokens.iterator(); it.hasNext(); sb.append(text)) {
            Token t = (Token) it.next();
            text = t.getText();
            if (t.getType() == 3) {
                text = '"' + text + '"';
            }

            if (it.hasNext() && !text.equalsIgnoreCase("num")) {
                text = text + ' ';
            }
        }

        if (this.type == 4) {
            sb.append(')');
        } else if (this.type == 5) {
            sb.append(']');
        } else if (this.type == 6) {
            sb.append('}');
        }

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
