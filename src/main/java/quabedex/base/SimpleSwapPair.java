/*
 * Swap pair that sets kind 4 instead of the base kind 2.
 */
package quabedex.base;

final class SimpleSwapPair extends SwapPair {

    public SimpleSwapPair(int target, int donor) {
        super(target, donor);
        this.kind = 4;
    }
}
