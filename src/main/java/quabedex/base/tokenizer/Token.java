/*
 * Base of every token, plus static helpers for token arrays: splitting strings or token runs,
 * joining text, slicing, merging minus signs and matching type patterns. Type codes are 1
 * statement, 2 word, 3 string literal, 4 parentheses, 5 brackets, 6 brace group, 7 comma, 8
 * equals, 9 plus, 10 minus, 11 multiply, 12 divide, 13 modulo. Statements and bracket groups are
 * tokens too (TokenList), so arrays can nest.
 */
package quabedex.base.tokenizer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Token {
    private static char[] WHITESPACE_CHARS = new char[]{'\t', '\n', '\r', ' '};
    private static char[] DELIMITER_CHARS = new char[]{'\t', '\n', '\r', ' ', '\uffff', '"', ';', ',', '=', '+', '-', '*', '/', '%', '(', ')', '[', ']', '{', '}'};

    public Token() {
    }

    public static boolean isDelimiter(char c) {
        char[] chars = DELIMITER_CHARS;

        for (int k = 0; k < chars.length; ++k) {
            if (chars[k] == c) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWhitespace(char c) {
        char[] chars = WHITESPACE_CHARS;

        for (int k = 0; k < chars.length; ++k) {
            if (chars[k] == c) {
                return true;
            }
        }

        return false;
    }

    public abstract int getType();

    public abstract String getText();

    /**
     * Returns only the first statement of s, up to its first ';', or null after printing the stack
     * trace if parsing fails.
     */
    public static Token[] parse(String s) {
        Token[] tokens = null;

        try {
            TokenStream ts = new TokenStream(s, null);
            tokens = ts.nextTokens();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tokens;
    }

    /**
     * Splits on runs of delimiter into word tokens, dropping empty parts: split("a,,b", ',') gives
     * "a" and "b", and "" gives an empty array.
     */
    public static Token[] split(String s, char delimiter) {
        // Appending the delimiter closes the last part too, so both passes emit it.
        s = s + delimiter;
        int n = s.length();
        int count = 0;

        // first pass: count the parts
        int i = 0;
        // Counts one part per run of non-delimiters.
        while (i < n) {
            if (s.charAt(i) == delimiter) {
                while (i < n && s.charAt(i) == delimiter) {
                    ++i;
                }
                continue;
            }

            for (; i < n; ++i) {
                if (s.charAt(i) == delimiter) {
                    ++count;
                    break;
                }
            }
        }

        // second pass: collect the parts
        Token[] tokens = new Token[count];
        int k = 0;
        int start = 0;

        i = 0;
        while (i < n) {
            if (s.charAt(i) == delimiter) {
                // Marks the next part's start; start stays 0 when s begins with a non-delimiter.
                for (; i < n; ++i) {
                    if (s.charAt(i) != delimiter) {
                        start = i;
                        break;
                    }
                }
                continue;
            }

            for (; i < n; ++i) {
                if (s.charAt(i) == delimiter) {
                    String part = s.substring(start, i - 1 + 1);
                    tokens[k] = new WordToken(part);
                    ++k;
                    break;
                }
            }
        }

        return tokens;
    }

    public static List<Token[]> splitBy(Token[] tokens, int type) {
        return splitByLimit(tokens, type, 2147483647);
    }

    /**
     * Splits at each token of the given type, dropping separators and empty parts; after limit-1
     * parts, further separators stay in the last part. Splitting a , b , c on commas with limit 2
     * gives [a] and [b , c].
     */
    public static List<Token[]> splitByLimit(Token[] tokens, int type, int limit) {
        List array = new LinkedList();
        List tokenList = new LinkedList();

        for (int t = 0; t < tokens.length; ++t) {
            Token token = tokens[t];
            // Leading or repeated separators add no part, so they don't count toward limit.
            if (token.getType() == type && array.size() < limit - 1) {
                if (!tokenList.isEmpty()) {
                    array.add((Token[]) tokenList.toArray(new Token[0]));
                    tokenList.clear();
                }
            } else {
                tokenList.add(token);
            }
        }

        if (!tokenList.isEmpty()) {
            array.add((Token[]) tokenList.toArray(new Token[0]));
        }

        return array;
    }

    /**
     * Joins texts with single spaces, except after a text equal to "num" ignoring case: num and x
     * give "numx".
     */
    public static String join(Token[] array) {
        String s = "";

        for (int i = 0; i < array.length; ++i) {
            String tt = array[i].getText();
            s = s + tt;
            if (i < array.length - 1 && !tt.equalsIgnoreCase("num")) {
                s = s + ' ';
            }
        }

        return s;
    }

    public final String getLowerCaseText() {
        return this.getText().toLowerCase();
    }

    public final boolean hasText(String text) {
        return this.getText().equals(text);
    }

    /**
     * Copies the elements after index i; i must be below array.length or the new size is negative
     * and creation throws.
     */
    public static Token[] subArrayAfter(Token[] array, int i) {
        Token[] newArray = new Token[array.length - i - 1];
        int j = 0;

        for (int k = i + 1; k < array.length; ++k) {
            newArray[j] = array[k];
            ++j;
        }

        return newArray;
    }

    /**
     * Copies the first n elements; n must not exceed array.length.
     */
    public static Token[] head(Token[] array, int n) {
        Token[] newArray = new Token[n];

        for (int i = 0; i < n; ++i) {
            newArray[i] = array[i];
        }

        return newArray;
    }

    /**
     * Folds each minus token with the token after it into a word, whatever precedes the minus: x -
     * 5 becomes x and "-5". A trailing minus is kept as is.
     */
    public static Token[] mergeNegatives(Token[] input) {
        LinkedList output = new LinkedList();

        for (int i = 0; i < input.length; ++i) {
            if (input[i].getType() == 10 && i < input.length - 1) {
                // Steps over the following token, which goes into the merged word.
                ++i;
                output.add(new WordToken("-" + input[i].getText()));
            } else {
                output.add(input[i]);
            }
        }

        Token[] result = new Token[output.size()];
        Iterator it = output.iterator();

        for (int i = 0; i < result.length; ++i) {
            result[i] = (Token) it.next();
        }

        return result;
    }

    /**
     * True only when input has exactly as many tokens as types and each token's type equals the
     * type at the same position.
     */
    public static boolean matchesTypes(Token[] input, int... types) {
        boolean result = false;
        if (input.length == types.length) {
            result = true;

            for (int i = 0; i < input.length; ++i) {
                if (input[i].getType() != types[i]) {
                    result = false;
                }
            }
        }

        return result;
    }
}
