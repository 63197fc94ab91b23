/*
 * Comma token, with type code 7 and text ",".
 */
package quabedex.base.tokenizer;

final class CommaToken extends SymbolToken {
    @Override
    public final int getType() {
        return 7;
    }

    @Override
    public final String getText() {
        return ",";
    }
}
