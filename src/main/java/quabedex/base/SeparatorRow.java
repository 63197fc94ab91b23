/*
 * Separator item between label groups, marked by kind 8.
 */
package quabedex.base;

final class SeparatorRow extends SwapPair
{
    public SeparatorRow(int first, int second)
    {
        super(first, second);
        this.kind=8;
    }
}
