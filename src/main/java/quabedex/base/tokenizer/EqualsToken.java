/*
 * Equals token, with type code 8 and text "=".
 */
package quabedex.base.tokenizer;

final class EqualsToken extends SymbolToken {
    @Override
    public final int getType() {
        return 8;
    }

    @Override
    public final String getText() {
        return "=";
    }
}
