/*
 * Abstract layout item that carries a text along with its position, marked as kind 9.
 */
package quabedex.base;

public abstract class TextRow extends SwapPair
{
    private String text;

    public final String getText()
    {
        return this.text;
    };

    public TextRow (int first, int second, String text)
    {
        super(first, second);
        this.text=text;
        this.kind=9;
    }
}
