/*
 * Text row with kind 11 carrying val and sus; swap moves val into sus and resets val to 1, so val
 * 4, sus 1 becomes val 1, sus 4.
 */
package quabedex.base;

public final class ReversibleItem extends TextRow {
  public int val;
  public int sus;
  
  public ReversibleItem(int row,int group,String str,int value) {
    super(row,group,str);
    this.val = value;
    this.sus = 1;
    this.kind = 11;
  }
  
  @Override
  public void swap(){
    super.swap();
    this.sus = this.val;
    this.val = 1;
  }  
}
