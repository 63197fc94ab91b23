/*
 * Multiplication token, with type code 11 and text "*".
 */
package quabedex.base.tokenizer;

final class MultiplyToken extends SymbolToken {
    @Override
    public final int getType() {
        return 11;
    }

    @Override
    public final String getText() {
        return "*";
    }
}
