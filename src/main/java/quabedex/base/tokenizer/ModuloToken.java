/*
 * Modulo token, with type code 13 and text "%".
 */
package quabedex.base.tokenizer;

final class ModuloToken extends SymbolToken {
    @Override
    public final int getType() {
        return 13;
    }

    @Override
    public final String getText() {
        return "%";
    }
}
