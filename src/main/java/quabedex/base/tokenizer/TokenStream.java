/*
 * Delivers a source one statement at a time, holding the next statement already parsed in current
 * and the last one delivered in previous. getTextToken returns current and parses the following
 * statement; clearAnswer makes the next call return previous again. Since parsing runs one
 * statement ahead, a shared LineCounter already includes the lines of the statement after the one
 * just returned.
 */
package quabedex.base.tokenizer;

import java.io.StringReader;

import quabedex.base.Resettable;

public final class TokenStream implements Resettable {
    private CodeSource source;
    private TokenList previous;
    private TokenList current;
    private boolean pushedBack;
    private LineCounter lineCounter;

    public TokenStream(String s, LineCounter lineCounter) {
        this.source = new ReaderSource(new StringReader(s));
        // The first statement is parsed here after lineCounter is assigned, so it is
        // counted.
        this.lineCounter = lineCounter;
        this.advance();
    }

    public TokenStream(CodeSource source, LineCounter lineCounter) {
        this.source = source;
        // The given counter is assigned before the first statement is parsed.
        this.lineCounter = lineCounter;
        this.advance();
    }

    /**
     * Shifts current to previous, parses the next statement and clears any pushback.
     */
    private void advance() {
        this.previous = this.current;
        this.current = new TokenList(this.source, this.lineCounter);
        this.pushedBack = false;
    }

    @Override
    public final TokenList getTextToken() {
        TokenList t;
        // Only one statement can be pushed back: the flag clears here and previous does not move.
        if (this.pushedBack) {
            t = this.previous;
            this.pushedBack = false;
        } else {
            t = this.current;
            this.advance();
        }

        return t;
    }

    public final Token[] nextTokens() {
        return this.getTextToken().toArray();
    }

    @Override
    public final boolean isAnswered() {
        // At end of input the statement parsed ahead is empty, so without a pushback this is
        // false.
        return this.pushedBack || this.current.size() > 0;
    }

    @Override
    public final void clearAnswer() {
        this.pushedBack = true;
    }
}
