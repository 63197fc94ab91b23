/*
 * Shared abstract base of operator, punctuation and text tokens; adds nothing to Token.
 */
package quabedex.base.tokenizer;

abstract class SymbolToken extends Token {
}
