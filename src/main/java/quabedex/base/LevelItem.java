/*
 * Text row with kind 1 that also carries an integer level, returned by getLevel.
 */
package quabedex.base;

public final class LevelItem extends TextRow {
  private int level;
  
  public LevelItem(int row,int offset,String str,int level) {
    super(0,offset,str);
    this.level = level;
    this.kind = 1;
  }
    
  public int getLevel(){
    return this.level;
  }
}
