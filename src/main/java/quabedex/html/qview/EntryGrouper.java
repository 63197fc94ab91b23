package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.SurveyElement;
import quabedex.base.ValueLabel;

/**
 * The rows of a numeric question in display order: a ChoiceEntry per value label, a LabelEntry
 * per text element; column breaks are left to the row writer.
 */
public final class EntryGrouper implements Iterable<ListEntry> {

	/**
	 * A numeric answer row has three cells: the text before the field, the field and the text
	 * after it.
	 */
	private static final int CELLS_PER_ROW = 3;

	private final List<ListEntry> entries = new LinkedList<ListEntry>();

	public EntryGrouper(List<? extends SurveyElement> elements) {
		for (SurveyElement element : elements) {
			// Type 2 elements are cast to ValueLabel; types other than 2 and 3 are left out.
			if (element.getType() == 2) {
				entries.add(new ChoiceEntry((ValueLabel) element));
			} else if (element.getType() == 3) {
				entries.add(new LabelEntry(element.getLabelText()));
			}
		}
	}

	public int getEntriesPerRow() {
		return CELLS_PER_ROW;
	}

	/**
	 * Returns the live list in display order.
	 */
	public List<ListEntry> getEntries() {
		return entries;
	}

	@Override
	public Iterator<ListEntry> iterator() {
		return entries.iterator();
	}
}
