/*
 * Division token, with type code 12 and text "/".
 */
package quabedex.base.tokenizer;

final class DivideToken extends SymbolToken {
    @Override
    public final int getType() {
        return 12;
    }

    @Override
    public final String getText() {
        return "/";
    }
}
