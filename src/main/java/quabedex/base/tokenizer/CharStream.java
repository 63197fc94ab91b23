package quabedex.base.tokenizer;

final class CharStream {
    private CodeSource source;
    private boolean skipComments;
    /**
     * Characters to return before the source is read again; read takes them from the front.
     */
    private String pushedBack;
    /**
     * Remembered so unread can push it back.
     */
    private char lastChar;
    private LineCounter lineCounter;

    CharStream(CodeSource source, LineCounter lineCounter) {
        this.source = source;
        this.skipComments = true;
        this.pushedBack = "";
        this.lineCounter = lineCounter;
    }

    public final void setSkipComments(boolean skipComments) {
        this.skipComments = skipComments;
    }

    private int readSource() {
        int c = this.source.read();
        // Every '\n' read from the source is counted, including those inside comments and string
        // literals.
        if (c == 10 && this.lineCounter != null) {
            this.lineCounter.increment();
        }

        return c;
    }

    public final char read() {
        char c;
        while (true) {
            // Pushed-back characters come first and are never checked for comments.
            if (this.pushedBack.length() > 0) {
                c = this.pushedBack.charAt(0);
                this.pushedBack = this.pushedBack.substring(1);
                break;
            }

            if (!this.skipComments) {
                c = (char) this.readSource();
                break;
            }

            c = (char) this.readSource();
            if (c != '/') {
                break;
            }

            char next = (char) this.readSource();
            if (next == '*') {
                // skip a block comment up to the closing "*/"
                boolean star = false;
                char ch;
                while ((ch = (char) this.readSource()) != '\uffff') {
                    if (ch == '*') {
                        star = true;
                    } else if (ch == '/') {
                        if (star) {
                            break;
                        }
                    } else {
                        star = false;
                    }
                }
                continue;
            }

            if (next != '/') {
                // a single '/', keep the following character for the next read
                this.pushedBack = String.valueOf(next);
                break;
            }

            // skip a line comment up to the end of the line
            int r;
            // The newline ending the comment is consumed and not returned; the outer loop then
            // reads on.
            while ((r = this.readSource()) != 65535 && r != 10 && r != 13 && r != -1) {
            }
        }

        this.lastChar = c;
        return c;
    }

    /**
     * Only one step back is kept: a second call with no read in between pushes the same character
     * again.
     */
    public final void unread() {
        this.pushedBack = this.lastChar + this.pushedBack;
    }
}
