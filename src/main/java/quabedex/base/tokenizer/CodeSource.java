/*
 * Supplies source characters one at a time as ints, with -1 at end of input.
 */
package quabedex.base.tokenizer;

public interface CodeSource {
    int read();
}
