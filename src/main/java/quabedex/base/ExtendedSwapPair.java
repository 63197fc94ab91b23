/*
 * Swap pair with kind 10 that also records a sequence number.
 */
package quabedex.base;

final class ExtendedSwapPair extends SwapPair {
    public int sequence;

    ExtendedSwapPair(int target,int donor,int seq) {
        super(target,donor);
        this.kind = 10;
        this.sequence = seq;
    }
}
