/*
 * Ordered map of column specifications keyed by column name. It is filled from definition lines,
 * one ColumnSpec per line, and written back as lines in insertion order, so reading a buffer and
 * writing it out keeps the column order.
 */
package quabedex.base;

import java.util.Collection;
import java.util.LinkedHashMap;

public class Colmap extends LinkedHashMap<String,ColumnSpec> {
   private static final long serialVersionUID = -7023664658832726598L;

   public Colmap() {
   }

   /**
    * A null or empty buffer leaves the map empty; the buffer is rewound first so reading starts at
    * its first line.
    */
   public Colmap(final LineBuffer lines) {
      if ((lines == null) || lines.isEmpty())
         return;

      lines.rewind();
      while (lines.hasNext()) {
         add(lines.nextLine());
      }
   }

   /**
    * A later definition with an existing name replaces the earlier spec, and LinkedHashMap keeps
    * the position of the first insertion.
    */
   public final void add(final String definition) {
      final ColumnSpec col = new ColumnSpec(definition);
      put(col.getName(), col);
   }

   /**
    * Returns the zero-based position of key in insertion order, or -1 when absent; for keys a, b,
    * c, the key c gives 2.
    */
   public final int indexOfKey(final String key) {
      int index = -1;
      for (final String value : this.keySet()) {
         index++;
         if (value.equals(key))
            return index;
      }
      return -1;
   }

   public final LineBuffer toLineBuffer() {
      final LineBuffer buffer = new LineBuffer();
      final Collection<ColumnSpec> columns = this.values();
      for (final ColumnSpec cSpec : columns) {
         buffer.addLine(cSpec.toString());
      }
      return buffer;
   }
}
