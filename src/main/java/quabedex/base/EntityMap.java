package quabedex.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Eine Klasse die mehrere Einträge unter einem gemeinsamen Namen speichert.
 * 
 * Diese Klasse speichert Objekte vom Typ DataEntity. Mehrere Einträge können
 * denselben Namen haben; sie werden dann in einer gemeinsamen Liste abgelegt.
 */

public final class EntityMap {

	/** Enthält die Daten ("name=wert") */
	private Map<String, List<DataEntity>> entities;

	/** Objekt, aus dem diese Map befüllt wurde. */
	private RequestParams source;

	/**
	 * Konstruktor.
	 */
	public EntityMap() {
		entities = new HashMap<String, List<DataEntity>>();
	}

	/**
	 * Konstruktor, der alle Parameter des übergebenen Objekts übernimmt.
	 */
	public EntityMap(RequestParams source) {
		this.source = source;
		entities = new HashMap<String, List<DataEntity>>();
		for (String elem : source.getParameterNames()) {
			String[] values = source.getParameterValues(elem);
			for (int j = 0; j < values.length; j++) {
				add(elem, values[j]);
			}
		}   
	}

	/**
	 * Fügt Daten zur Liste hinzu. Wenn ein Eintrag mit diesem Namen bereits
	 * vorhanden ist, wird der neue Eintrag an dessen Liste angehängt.
	 * 
	 * @param name
	 *            der Eintrag.
	 * @param value
	 *            der Wert des Eintrags.
	 */
	public final void add(String name, String value) {
		// Lists are created on demand, so a stored list is never empty unless a caller changes it
		// from outside.
		List<DataEntity> list = entities.get(name); // Liste mit gleichen Namen
		if (list == null) { // holen oder neue Liste anlegen.
			list = new LinkedList<DataEntity>();
			entities.put(name, list);
		}
		list.add(new DataEntity(name, value));
	}

	/**
	 * "Umbenennung" eines DataEntity. es wirdder Name des Elements geändert!
	 * 
	 * Erklärung was sich geändert hat: get("beruf")-< DataEntity(name: "beruf")
	 * ----------------Aufruf von rename() mit rename("beruf", "beschäftigung")
	 * get("beschäftigung")-> DataEntity(name: "beschäftigung")
	 * 
	 * @param oldName
	 *            alter Name
	 * @param newName
	 *            neuer Name des Elements
	 */
	public final void rename(String oldName, String newName) {
		// Zuerst muss die Liste mit den alterren Namen gfeuden werden
		List<DataEntity> list = entities.get(oldName);
		if (list == null)
			return;
		else {
			// An existing list under newName is replaced, not merged, so its entries are lost.
			entities.remove(oldName); // Element aus Map löschen
			for (DataEntity data : list)
				data.setName(newName); // Name der Variable ändern
			entities.put(newName, list); // neue Liste mit aktualisierten NAmen
			// einfügen
		}
	}

	/**
	 * Liefert den ersten Eintrag zum angegebenen Namen. Ist keine entsprechende
	 * Variable vorhanden wird null geliefert.
	 * 
	 * @param name
	 *            der Eintrag.
	 * @return der Wert des ersten Eintrags mit diesem Namen.
	 */
	public final String firstValue(String name) {
		List<DataEntity> list = entities.get(name);

		if (list == null || list.isEmpty()) {
			return null;
		}

		return list.get(0).getValue(); // Erster Eintrag in der Liste
	}

	/**
	 * Liefert alle Werte zum angegebenen Namen. Ist keine entsprechende
	 * Variable vorhanden wird ein leerer Buffer geliefert.
	 * 
	 * @param name
	 *            der Eintrag.
	 * @return jeweils alle Werte.
	 */
	public final LineBuffer collectValues(String name) {
		LineBuffer out = new LineBuffer();
		List<DataEntity> list = entities.get(name);

		if (list == null || list.isEmpty())
			return out;

		for (DataEntity data : list) // Holt alle werte eines
			//elements
			out.addLine(data.getValue()); // und fügt sie dem Buffer hinzu

		return out;
	}

	/**
	 * @param prefix der Name der Elemente.
	 * @return alle Werte der Einträge, deren Name mit dem prefix beginnt.
	 */
	public final LineBuffer findByPrefix(String prefix) {
		LineBuffer out = new LineBuffer();
		int length = prefix.length(); // gesuchte Länge

		for (List<DataEntity> container : entities.values()) {
			for (DataEntity entry : container) {

				String name = entry.getName(); // Name eines DataEntity

				String edited = null; // Veränderter Name für den Vergleich

				// Names shorter than the prefix cannot match; comparing the first prefix.length()
				// characters works like startsWith, and an empty prefix matches every entry.
				if (name.length() == length)
					edited = name;
				if (name.length() > length)
					edited = name.substring(0, length);

				if (edited != null && prefix.equals(edited))
					out.addLine(entry.getValue()); // Fügt nur den Wert dem
				//Linebuffer hinzu
			}
		}

		return out;
	}

	@Override
	public final String toString() {

		String buffer = "";
		for (List<DataEntity> container : entities.values()) {
			for (DataEntity wert : container) {
				buffer = buffer.concat(wert.toString() + ";");
			}
		}

		return buffer;
	}

	/** Liefert alle enthaltenen Daten.
	 * 
	 * @return Inhalt der Map. */
	public final Collection<DataEntity> allEntities() {
		Collection<DataEntity> values = new LinkedList<DataEntity>();
		for (List<DataEntity> list : entities.values()) {
			// A fresh list is returned, so changes to it do not affect the map; the DataEntity
			// objects themselves are shared.
			values.addAll(list);
		}
		return values;
	}

	/** Liefert alle enthaltenen Schlüssel.
	 * 
	 * @return Set mit Schlüsseln des Elementes */
	public final Set<String> keys() {
		// The live key set is returned, so removing keys from it also removes entries from this
		// map.
		return entities.keySet();
	}

	/**
	 * Liefert das RequestParams Objekt, aus dem diese Map befüllt wurde.
	 * 
	 * @return das RequestParams Objekt, oder null.
	 */
	public final RequestParams getSource() {
		return source;
	}

}
