/*
 * Minus token, with type code 10 and text "-".
 */
package quabedex.base.tokenizer;

final class MinusToken extends SymbolToken {
    @Override
    public final int getType() {
        return 10;
    }

    @Override
    public final String getText() {
        return "-";
    }
}
