/*
 * Token base whose text lives in a field set by subclasses.
 */
package quabedex.base.tokenizer;

abstract class TextToken extends SymbolToken {
    protected String text;

    @Override
    public String getText() {
        return this.text;
    }
}
