/*
 * Collects the element ids of one question's checkboxes in two lists, exclusive ones as selected
 * names and the rest as normal names, and turns them into browser JavaScript. writeToggleFunctions
 * emits a pair of click handlers that clear other boxes before toggling the clicked one.
 * writeSingleCheckScript emits statements, placed inside a function by the caller, that disable
 * boxes according to which ones are checked. Both read the lists through the LineBuffer cursor, so
 * each pass rewinds first, and the two index fields hold the running variable numbers that
 * writeSingleCheckScript carries from one group to the next.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.LineBuffer;

public final class CheckboxGroup {
   /**
    * Ids of non-exclusive checkboxes, in the order they were added.
    */
   private LineBuffer normalNames = new LineBuffer();
   /**
    * Ids of exclusive checkboxes; these become the s_ variables in the single-check script.
    */
   private LineBuffer selectedNames = new LineBuffer();

   /**
    * Next number for an s_ variable; set and advanced only by writeSingleCheckScript.
    */
   private int sourceIndex;
   /**
    * Next number for an n_ variable, handled the same way as sourceIndex.
    */
   private int nameIndex;

   public final void addSelectedName(final String zeile) {
      this.selectedNames.addLine(zeile);
   }

   public final void addNormalName(final String zeile) {
      this.normalNames.addLine(zeile);
   }

   public final void writeToggleFunctions(final LineBuffer sb, final String questionName) {
      sb.addLine("function checks_" + questionName + "(buttonId)");
      sb.addLine("{");
      sb.addLine("   b=document.getElementById(buttonId).checked;");
      String nextName;
      // The update clause runs after the body, so each emitted line uses the id just read; checks_
      // clears every box of the group, normal and selected, before setting the clicked one to the
      // inverse of its earlier state.
      for (this.normalNames.rewind(); this.normalNames.hasNext(); sb.addLine("   document.getElementById(\"" + nextName + "\").checked=false;")) {
         nextName = this.normalNames.nextLine();
      }
      for (this.selectedNames.rewind(); this.selectedNames.hasNext(); sb.addLine("   document.getElementById(\"" + nextName + "\").checked=false;")) {
         nextName = this.selectedNames.nextLine();
      }
      sb.addLine("   document.getElementById(buttonId).checked=!b;");
      sb.addLine("}");
      sb.addLine("function checkn_" + questionName + "(buttonId)");
      sb.addLine("{");
      sb.addLine("   b=document.getElementById(buttonId).checked;");
      // checkn_ clears only the selected boxes, so clicking a normal box leaves the other normal
      // boxes as they are.
      for (this.selectedNames.rewind(); this.selectedNames.hasNext(); sb.addLine("   document.getElementById(\"" + nextName + "\").checked=false;")) {
         nextName = this.selectedNames.nextLine();
      }
      sb.addLine("   document.getElementById(buttonId).checked=!b;");
      sb.addLine("}");
   }

   // While a selected box is checked, all other boxes of the group are disabled.
   public static void writeSingleCheckScript(final LineBuffer sb, final LinkedList<CheckboxGroup> c) {
      // Variable numbers start at 1 and keep counting across groups, so two groups emitted into
      // the same function never reuse an s_ or n_ name.
      int sequentialIndex = 1;
      int nameIndex = 1;

      for (final Iterator<CheckboxGroup> it = c.iterator(); it.hasNext();) {
         final CheckboxGroup cb = it.next();
         cb.sourceIndex = sequentialIndex;
         cb.nameIndex = nameIndex;
         // The values returned by skipAll are used as the name counts; the cursor is then at the
         // end, which is why each list is rewound before it is read.
         final int from = cb.selectedNames.skipAll();
         final int to = cb.normalNames.skipAll();

         // A group needs at least one selected and one normal box; with zero names a joined
         // condition would come out as if().
         if (from <= 0 || to <= 0) {
            continue;
         }

         final String[] fromNames = new String[from];
         cb.selectedNames.rewind();
         // Example: with sourceIndex 3 and two selected ids, this emits s_3 and s_4 and leaves
         // sourceIndex at 5.
         for (int i = 0; i < from; ++i) {
            fromNames[i] = "s_" + cb.sourceIndex;
            sb.addLine("   " + fromNames[i] + "=document.getElementById(\"" + cb.selectedNames.nextLine() + "\");");
            final CheckboxGroup checkboxGroup = cb;
            ++checkboxGroup.sourceIndex;
         }
         final String[] toNames = new String[to];
         cb.normalNames.rewind();
         for (int i = 0; i < to; ++i) {
            toNames[i] = "n_" + cb.nameIndex;
            sb.addLine("   " + toNames[i] + "=document.getElementById(\"" + cb.normalNames.nextLine() + "\");");
            final CheckboxGroup checkboxGroup2 = cb;
            ++checkboxGroup2.nameIndex;
         }
         // Builds an OR over all selected boxes, e.g. if(s_1.checked || s_2.checked).
         String s = "if(";
         for (int i = 0; i < from; ++i) {
            s = s + fromNames[i] + ".checked";
            if (i < from - 1) {
               s += " || ";
            }
         }
         s += ")";

         sb.addLine("   " + s);
         sb.addLine("   {");
         for (int i = 0; i < to; ++i) {
            sb.addLine("      " + toNames[i] + ".disabled=true;");
         }
         // Every selected box is disabled first and the checked ones are re-enabled, so only
         // checked exclusive boxes stay usable.
         for (int i = 0; i < from; ++i) {
            sb.addLine("      " + fromNames[i] + ".disabled=true;");
         }
         for (int i = 0; i < from; ++i) {
            sb.addLine("      if(" + fromNames[i] + ".checked)");
            sb.addLine("         {   " + fromNames[i] + ".disabled=false;   };");
         }
         sb.addLine("   }");
         sb.addLine("   else");
         sb.addLine("   {");
         for (int i = 0; i < to; ++i) {
            sb.addLine("      " + toNames[i] + ".disabled=false;");
         }
         for (int i = 0; i < from; ++i) {
            sb.addLine("      " + fromNames[i] + ".disabled=false;");
         }
         sb.addLine("   };");
         // Second rule: while any normal box is checked, every selected box is disabled, so
         // exclusive and normal answers cannot be combined.
         String t = "";
         for (int i = 0; i < to; ++i) {
            t = t + toNames[i] + ".checked";
            if (i < to - 1) {
               t += " || ";
            }
         }
         sb.addLine("   if(" + t + ")");
         sb.addLine("   {");
         for (int i = 0; i < from; ++i) {
            sb.addLine("         " + fromNames[i] + ".disabled=true;");
         }
         sb.addLine("   }");
         // Hands the advanced counters on to the next group.
         sequentialIndex = cb.sourceIndex;
         nameIndex = cb.nameIndex;
      }
   }
}
