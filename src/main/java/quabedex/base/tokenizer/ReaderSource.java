/*
 * Adapts a java.io.Reader to CodeSource, passing its read results through, -1 at end of input.
 */
package quabedex.base.tokenizer;

import java.io.Reader;

final class ReaderSource implements CodeSource {
    private Reader reader;

    ReaderSource(Reader reader) {
        this.reader = reader;
    }

    @Override
    public final int read() {
        try {
            return this.reader.read();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable, such as an IOException, with no throws clause; the return type only
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
