/*
 * Pairs a quota name with a target that starts at 0; equality compares names only, ignoring
 * target.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class Quota implements Serializable {
	private static final long serialVersionUID = 1122325242905845163L;

	private String name;
	private Integer target;

	public Quota(String name) {
		this.name = name;
		target = 0;
	}
	
	public final Integer getTarget() {
		return target;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Quota))
			return false;
		Quota other = (Quota) obj;
		return other.name.equals(this.name);
	}
}
