/*
 * Declares the single constant NA; getNames returns each constant's name, in declaration order, as
 * a new list.
 */
package de.jalvivan.q.usage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounting mode of a company.
 */
public enum ACC_MODE {
	NA;

	public static List<String> getNames() {
		List<String> names = new ArrayList<>();
		for (ACC_MODE m: values())
			names.add(m.name());
		return names;
	}
}
