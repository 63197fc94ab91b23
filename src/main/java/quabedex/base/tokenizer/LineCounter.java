/*
 * Line count that CharStream raises once per '\n' it reads.
 */
package quabedex.base.tokenizer;

public final class LineCounter {
    public int count = 0;

    public final void increment() {
        this.count++;
    }
}
