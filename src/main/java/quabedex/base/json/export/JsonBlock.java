package quabedex.base.json.export;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Block;
import quabedex.base.enums.QTYPE;

/**
 * JSON form of a block: its sub blocks and, for final blocks, their screens, in block order.
 */
public class JsonBlock extends JsonQElement {

  private List<JsonQElement> content;

  public JsonBlock(Block B, boolean set) {
    super(B, set);
    type = QTYPE.block;
    content = new LinkedList<>();
    for (Block child : B.getChildren()) {
      // A final block becomes the screen of its question rather than a nested block, so the tree
      // ends at screens.
      if (child.isFinal()) {
        content.add(new JsonScreen(child.getQuestion(), set));
      } else {
        content.add(new JsonBlock(child, set));
      }
    }
  }
}
