/*
 * Sorts two arrays together, ordering pairs by the first array's values and carrying the second
 * array's entries along. The constructor reads the two array names and the order word from exactly
 * five tokens, and prepare looks the names up. execute pairs entries position by position, sorts
 * the pairs and writes them back from position 1. Pairs whose first value is missing are placed
 * after all others, keeping their sorted order among themselves.
 */
package quabedex.base;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

// sorts two arrays, synchronously, by the value of the first one!
final class ArraySortCommand implements Action {

  private boolean ascending;
  private String firstName, secondName;
  private QArray first, second;

  ArraySortCommand(Token[] tk, SurveyInterview x) {
    final Logger logger = x.getLogger();
    // Any other token count returns without a warning, leaving both names null.
    if (tk.length != 5) {
      return;
    } // expects: first , second , order
    if (!(tk[1].hasText(",") && tk[3].hasText(","))) {
      logger.warning("invalid ArraySyncSort command");
      return;
    }

    firstName = tk[0].getText();
    secondName = tk[2].getText();
    String ord = tk[4].getText();
    if (ord.equals("ascending")) {
      this.ascending = true;
      return;
    }
    if (ord.equals("descending")) {
      this.ascending = false;
      return;
    }
    // An unknown order word is reported, but ascending keeps its default of false, so the sort
    // runs descending.
    logger.warning("invalid sort order: " + ord);

  }

  @Override
  public void prepare(SurveyInterview x) {
    Logger l = x.getLogger();
    Variable v;
    v = x.getVariable(firstName);
    first = (QArray) v;
    v = x.getVariable(secondName);
    second = (QArray) v;
    // A size mismatch only warns; execute uses the first array's size and reads the second at the
    // same positions.
    if (l.isEnabled() && first != null && second != null) {
      if (first.size() != second.size()) {
        l.warning("arrays do not have equal sizes!");
      }
    }
  }

  /**
   * Does nothing when either array was not found in prepare.
   */
  @Override
  public void execute() {

    if (first == null || second == null) {
      return;
    }
    List<OrderedPair> slist = new LinkedList<OrderedPair>();
    int sz = first.size();
    for (int i = 1; i <= sz; i++) {
      slist.add(new OrderedPair(first.getValue(i), second.getValue(i), ascending));
    }

    Collections.sort(slist);
    int ctr = 0;
    List<OrderedPair> blanks = new LinkedList<OrderedPair>();
    // rebuild the array
    for (OrderedPair s : slist) {
      // Missing first values are held back so they land at the end: sorted first values 3,
      // missing, 5 are written back as 3, 5, missing.
      if (s.low.isMissing()) {
        blanks.add(s);
        continue;
      }
      ctr++;
      first.render(s.low, ctr);
      second.render(s.high, ctr);
    }
    // write out the rest of them ..
    for (OrderedPair s : blanks) {
      ctr++;
      first.render(s.low, ctr);
      second.render(s.high, ctr);
    }
  }
}
