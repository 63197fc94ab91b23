package de.jalvivan.q.usage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounting state of a survey: open until its cases are settled.
 */
public enum ACC_STATE {
	OPEN,
	SETTLED;

	/**
	 * Names come in declaration order, OPEN then SETTLED, in a fresh list each call.
	 */
	public static List<String> getNames() {
		List<String> names = new ArrayList<>();
		for (ACC_STATE s: values())
			names.add(s.name());
		return names;
	}
}
