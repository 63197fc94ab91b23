/*
 * Presents a 1-based array view over variables owned elsewhere, keyed by the ID they have in
 * another array. addElement stores each variable in elements under its key and records that key in
 * indexToKey at the next free slot, so slot-based methods (getValue, render, getAnswered,
 * indexOf2, shuffle, rotate, reorder, loadFrom) reach a variable through slot, then key, then
 * element. Other methods walk elements.values() directly, in HashMap order. When nested is true,
 * every element is cast to QArray and most operations are delegated to each element.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Implementiert ein Array das von einem anderen Array abhängt. */
public final class ReferenceArray extends QArray {

	/** true wenn elemente nested sind */
	private boolean nested;

	/** Feld aus zugeordneten Elementen (Variablen). */
	private Map<Integer, QuestionVariable> elements = new HashMap<Integer, QuestionVariable>();

	/** HashMap um die Feldindizes (erster index ist 1) mit den Schlüssel in der hashmap
	 * "elements" zu verknüpfen */
	private Map<Integer, Integer> indexToKey;

	/** Hilfsvariable, enthält den Index des nächsten freien Feldes (mit 1
	 * beginnend) */
	private int nextSlot;

	/**
	 * @param nested wenn mit QArray gefüllt
	 */
	ReferenceArray(String name, SurveyInterview Parent, boolean nested) {
		super(name, 1, Parent, false);
		indexToKey = new HashMap<Integer, Integer>();
		// Slots start at 1, so the first element added is reached as slot 1 and size() equals
		// nextSlot - 1.
		nextSlot = 1;
		this.setFormat((VariableDefinition) null);
		this.nested = nested;
	}

	/** Fügt ein Element zur Verknüpfung hinzu. Existiert das Element schon, so
	 * wird es nicht erneut hinzugefügt.
	 * 
	 * @param key
	 *            ID des verknüpften Elements, mit dem das hinzuzufügende
	 *            Element in "elements" indiziert ist
	 * @param var
	 *            Referenz auf das hiuzuzufügende Element */
	public final void addElement(int key, QuestionVariable var) {
		// A repeated key is ignored completely, so neither its slot nor its variable is replaced
		// and nextSlot stays unchanged.
		if (!elements.containsKey(key)) {
			elements.put(key, var);
			indexToKey.put(nextSlot, key);
			nextSlot++;
		}
	}

	@Override
	public final Value[] getValues() {
		// getAnswered holds every slot's value in slot order, including unset ones, so the
		// returned array always has size() entries.
		List<Value> list = this.getAnswered();
		if (list.isEmpty())
			return new Value[] {};
		Value[] out = new Value[list.size()];
		return list.toArray(out); // Wandelt die Liste in ein Feld um.
	}

	@Override
	public final ErrorResult getError(int depth) {
		return null;
	}

	@Override
	public final VariableDefinition createDefaultFormat() {
		return null;
	}

	@Override
	public final Value getValue(int line) {
		// line is a 1-based slot; it is turned into the element's key before the element is looked
		// up.
		int key = indexToKey.get(line);

		if (!elements.containsKey(key))
			return Value.missing();

		return elements.get(key).getValue();
	}

	/** Liefert die Summe der gesetzten Werte. */
	@Override
	public final Value sum() {
		double out = 0.0;

		// Non-nested elements add only set values, so an array with no set values sums to 0.0.
		// Nested elements add each sub-array's own sum.
		for (QuestionVariable element : elements.values()) {
			if (nested)
				out += ((QArray) element).sum().value;
			else {
				Value v = element.getValue();
				if (v.isSet())
					out += v.value;
			}
		}

		return new Value(out);
	}

	@Override
	public final String getStringValue() {
		return joinValues();
	}

	@Override
	public final void render(Value value, int where) {
		if (nested) {
			for (QuestionVariable v : elements.values())
				((QArray) v).render(value, where);
		} else {
			// In the flat case where is a 1-based slot; 0, negative or values above size() leave
			// everything unchanged.
			if (where <= 0 || where > size())
				return;

			elements.get(indexToKey.get(where)).setValue(value);
		}
	}

	@Override
	public final void fillFirstEmpty(Value v) {
		// Fills only the first unset element in the map's iteration order and stops; nested
		// sub-arrays are each asked to fill one of their own.
		for (QuestionVariable e : elements.values()) {
			if (nested)
				((QArray) e).fillFirstEmpty(v);
			else if (!e.getValue().isSet()) {
				e.setValue(v);
				return;
			}
		}
	}

	@Override
	public final boolean contains(Value value) {
		return indexOf2(value) != -1;
	}

	@Override
	public final boolean matchesRange(Value minval, Value maxval) {
		for (QuestionVariable v : elements.values()) {
			if (v.matchesRange(minval, maxval))
				return true;
		}
		return false;
	}

	@Override
	public final int countAnswered() {
		int out = 0;
		for (QuestionVariable e : elements.values()) {
			if (nested)
				out += ((QArray) e).countAnswered();
			else if (e.getValue().isSet())
				out++;
		}
		return out;
	}

	@Override
	public final int size() {
		return elements.size();
	}

	@Override
	public final int countOccurrences(Value value) {

		int n = 0;
		Value help;
		for (QuestionVariable e : elements.values()) {
			if (nested)
				n += ((QArray) e).countOccurrences(value);
			else {
				help = e.getValue();
				if (help.equals(value))
					n++; // Values bekannten Wertes anzählen.
			}
		}

		return n;
	}

	@Override
	public final double hasDuplicate() {
		// Returns 1.0 as soon as a set value appears a second time, otherwise 0.0. Unset values
		// are skipped, so several empty slots never count as duplicates.
		List<Value> digits = new LinkedList<Value>();
		Value vi;

		for (QuestionVariable e : elements.values()) {
			if (nested) {
				for (Value num : ((QArray) e).getValues()) {
					if (num.isSet()) {
						if (digits.contains(num))
							return 1.0; // Wenn Duplikate gefunden werden
						digits.add(num); // True .dann bricht die Funktion ab und
						// gibt 1 zurück
					}
				}
			} else {
				vi = e.getValue();
				if (vi.isSet()) {
					if (digits.contains(vi))
						return 1.0;
					digits.add(vi);
				}
			}
		}
		return 0.0;
	}

	@Override
	public final boolean isEnabled(int index) {
		return indexToKey.containsKey(index);
	}

	@Override
	public final int indexOf2(Value value) {
		int index = -1;

		// Returns the 0-based position of the first slot whose value equals the argument, or -1;
		// contains relies on that -1.
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(indexToKey.get(i + 1)).getValue().equals(value)) {
				index = i;
				i = getValues().length; // Abbruch der for-schleife
			}
		}

		return index;
	}

	@Override
	public final LinkedList<Value> getAnswered() {
		LinkedList<Value> help = new LinkedList<Value>();
		for (int i = 1; i <= elements.size(); i++) {
			help.add(elements.get(indexToKey.get(i)).getValue());
		}
		return help;
	}

	@Override
	public final Value max() {
		// Starts as missing, so the first set value is always taken and an array without set
		// values returns missing.
		Value max = Value.missing();

		for (QuestionVariable v : elements.values()) {
			Value temp = v.getValue();
			if (temp.isSet()) {
				if (!max.isSet() || temp.value > max.value)
					max = temp;
			}
		}
		return max;
	}

	@Override
	public final int indexOfMax() {
		int index = -1;
		double temp = Double.NEGATIVE_INFINITY;
		Value wert;

		for (int i = 0; i < elements.size(); i++) {
			wert = elements.get(indexToKey.get(i + 1)).getValue();

			// A missing value takes the index only while nothing was chosen yet; any later value
			// above the running maximum replaces it. Example: slots (missing, 3, 7) pick i = 2.
			if (wert.isMissing()) {
				if (index == -1)
					index = i;
			} else if (wert.value > temp) {
				temp = wert.value;
				index = i;
			}
		}

		// Converts back to a 1-based slot, so the example gives 3, an all-missing array gives 1
		// and an empty one gives 0.
		return ++index;
	}

	@Override
	public final int indexOfMin() {
		int index = -1;
		double temp = Double.POSITIVE_INFINITY;
		Value wert;

		for (int i = 0; i < elements.size(); i++) {
			wert = elements.get(indexToKey.get(i + 1)).getValue();

			if (wert.isMissing()) {
				if (index == -1)
					index = i;
			} else if (wert.value < temp) {
				temp = wert.value;
				index = i;
			}
		}

		return ++index;
	}

	@Override
	public final String toString() {
		String out = "ReferenceArray name: " + name + "; values:";

		for (QuestionVariable e : elements.values()) {
			out = out.concat(String.format(" (%s)", e.joinValues()));
		}
		return out;
	}

	@Override
	public final void reset() {
		if (elements == null)
			return;

		for (QuestionVariable e : elements.values()) {
			e.reset();
		}
	}

	@Override
	public final void shuffle() {
		if (nested) {
			for (QuestionVariable e : elements.values())
				((QArray) e).shuffle();
			return;
		}
		// Copies of the values are taken first because the slots are overwritten below while their
		// old values are still to be drawn.
		Value[] values = new Value[this.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new Value(elements.get(indexToKey.get(i + 1))
					.getValue());
		}

		int mod = values.length;
		int idx;
		// Each pass draws one of the remaining values for slot i + 1, then moves the last
		// remaining value into the drawn position so that it is not used twice.
		for (int i = 0; i < this.size(); i++) {
			mod--;
			idx = ComputeParser.randomInt(0, mod);
			elements.get(indexToKey.get(i + 1)).setValue(values[idx]);
			values[idx] = values[mod];
		}

	}

	/** Liefert Kopien aller gesetzten Werte. */
	private Value[] clearValues() {
		// The array is sized as size() minus the missing count, and only set values are copied
		// into it.
		Value[] values = new Value[this.size()
		                           - this.countOccurrences(Value.missing())];
		int i = 0;

		for (QuestionVariable e : elements.values()) {
			if (e.getValue().isSet()) {
				values[i] = new Value(e.getValue());
				i++;
			}
		}

		return values;
	}

	@Override
	public final void clearMatching(Value value) {
		for (QuestionVariable qv : elements.values()) {
			if (nested)
				((QArray) qv).clearMatching(value);
			else {
				if (qv.getValue().equals(value))
					qv.reset();
			}
		}
	}

	@Override
	public final void removeDuplicates() {
		List<Value> digits = new LinkedList<Value>();
		Value vi = null;

		for (QuestionVariable qv : elements.values()) {
			if (nested)
				((QArray) qv).removeDuplicates();
			else if ((vi = qv.getValue()).isSet()) {
				// Keeps the first occurrence in iteration order and resets each later element with
				// the same set value.
				if (digits.contains(vi))
					qv.reset();
				digits.add(vi);
			}
		}
	}

	@Override
	public final void reorder(int how) {
		if (nested) {
			for (QuestionVariable qv : elements.values()) {
				((QArray) qv).reorder(how);
			}
			return;
		}
		// Mode 1 writes the set values into the first slots after a reset; mode 2 writes them into
		// the last slots. Example with four slots and two set values: mode 1 fills slots 1 and 2,
		// mode 2 fills slots 3 and 4. Other values of how do nothing.
		if (how == 1) {
			Value[] values = this.clearValues();
			this.reset();
			for (int i = 0; i < values.length; i++)
				elements.get(indexToKey.get(i + 1)).setValue(values[i]);
		} else if (how == 2) {
			Value[] values = this.clearValues();
			this.reset();
			int f = 0;
			for (int i = this.size() - values.length; i < this.size(); i++) {
				elements.get(indexToKey.get(i + 1)).setValue(values[f]);
				f = f + 1;
			}
		}
	}

	@Override
	public final void rotate(int howfar) {
		if (nested) {
			for (QuestionVariable qv : elements.values()) {
				((QArray) qv).rotate(howfar);
			}
			return;
		}

		Value save;

		// Each outer pass shifts every value one slot toward slot 1 and moves slot 1's value to
		// the end; howfar 1 turns (a, b, c) into (b, c, a).
		for (int i = howfar; i > 0; i--) { // Äußerer Loop zum Verschieben des Array

			// A copy is kept because slot 1 is overwritten by slot 2 in the inner loop.
			save = (new Value(elements.get(indexToKey.get(1)).getValue()));
			for (int j = 1; j < this.size(); j++) { // Innerer Loop zum
				// Verschieben der einzelnen
				// Werte nach der rotation
				elements.get(indexToKey.get(j)).setValue(
						elements.get(indexToKey.get(j + 1)).getValue()); // j+1
				// -->
				// j
			}

			elements.get(indexToKey.get(this.size())).setValue(save); // Erster Wert wird
			//auf die letzte Stelle gesetzt
		}
	}

	@Override
	public final void loadFrom(List<Variable> data, boolean keeporiginals) {
		if (nested) {
			for (QuestionVariable qv : elements.values()) {
				((QArray) qv).loadFrom(data, keeporiginals);
			}
			return;
		}

		List<Value> savelist = null;
		boolean ok;
		if (keeporiginals)
			savelist = new LinkedList<Value>();

		int i = 0;
		this.reset();
		// Walks data in order and gives each scalar, or each entry of an array variable, one slot,
		// starting after a reset. Unset values still use up their slot, which then stays reset.
		// Example with three slots and data (4, [missing, 6, 8]): slot 1 gets 4, slot 2 stays
		// reset, slot 3 gets 6, and 8 is dropped.
		for (Variable var : data) {
			if (i == this.size())
				break;

			if (var.isArray()) {
				if (var instanceof IndexedVariable)
					var = ((IndexedVariable) var).resolve();
				Value values[] = ((QArray) var).getValues();

				for (int j = 0; j < values.length; j++) {
					if (values[j].isSet()) {
						ok = true;
						if (keeporiginals)
							ok = savelist.add(new Value(values[j]));
						if (ok)
							elements.get(indexToKey.get(i + 1)).setValue(values[j]);
					}
					// The slot counter advances even for unset entries, and the check below stops
					// expanding an array once every slot is used.
					i++;
					if (i == this.size())
						break;
				}
				continue;
			}
			Value v = var.getValue();
			if (v.isSet()) {
				ok = true;
				if (keeporiginals)
					ok = savelist.add(new Value(v));
				if (ok)
					elements.get(indexToKey.get(i + 1)).setValue(v);
			}
			i++;
		}
	}

	@Override
	public final boolean isScalar() {
		return false;
	}
}
