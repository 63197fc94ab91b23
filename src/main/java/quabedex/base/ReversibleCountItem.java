/*
 * Text row with kind 3 holding a counter and an init value, which swap exchanges after the row's
 * own swap.
 */
package quabedex.base;

public final class ReversibleCountItem extends TextRow {
  public int counter;
  public int init;
  
  public ReversibleCountItem(int row,int offset,String str,int limit) {
    super(row,0,str);    
    this.counter = limit;
    this.init = 1;
    this.kind = 3;
  }
  
  @Override
  public void swap(){
    super.swap();
    // Limit 5 gives counter 5 and init 1; one swap gives init 5 and counter 1.
    this.init=this.counter;
    this.counter=1;    
  }
}
