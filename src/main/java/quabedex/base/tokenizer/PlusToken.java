/*
 * Plus token, with type code 9 and text "+".
 */
package quabedex.base.tokenizer;

final class PlusToken extends SymbolToken {
    @Override
    public final int getType() {
        return 9;
    }

    @Override
    public final String getText() {
        return "+";
    }
}
