/*
 * Mutable pair with kind 2 by default; swap exchanges target and donor and marks the pair as
 * swapped.
 */
package quabedex.base;

/**
 * Pair of two values that can be swapped
 */
public class SwapPair {
    public int kind;
    public int target;
    public int donor;
    public boolean swapped;
    
    public SwapPair(int target,int donor) {
        this.target = target;
        this.donor = donor;
        this.kind = 2;
        this.swapped = false;
    }
 
    /**
     * Target 3 and donor 7 become 7 and 3; a second call restores the order, but swapped stays
     * true.
     */
    public void swap() {
        int temp = this.target;
        this.target = this.donor;
        this.donor = temp;
        this.swapped = true;
    }
}
