/*
 * Turns an array into a text block with one line per set entry, each formatted as a whole number
 * by the pattern "0".
 */
package quabedex.base;

import java.text.DecimalFormat;

// only prints numbers!
final class ArrayFormatter implements TextBlockSource {

  private String name;
  private QArray array;

  ArrayFormatter(String s, QArray arr) {
    name = s;
    array = arr;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final LineBuffer buildBlock() {
    LineBuffer v = new LineBuffer();
    DecimalFormat dff = new DecimalFormat("0");
    // Every position is read; 1-based indices, non-numbers skipped.
    int len = array.size();
    for (int i = 0; i < len; i++) {
      Value x = array.getValue(i + 1);
      // Unset entries produce no line, so the block can be shorter than the array; a set entry of
      // 3.6 prints as 4.
      if (x.isSet()) {
        v.addLine(dff.format(x.value));
      }
    }
    return v;
  }
}
