/*
 * Describes a prequota by ids, name, column, block types, state, enabled flag and revision.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class PreQuota implements Serializable {
	private static final long serialVersionUID = 191563351171892870L;
	private String columnName,
				   customerID,
				   effectiveCellBlockType, 
				   name, 
				   _id,
				   _cid,
				   prequotaCellBlockType,
				   state,
				   studyID;
	private Boolean enabled;
	private Integer _rev;

	public final String getId() {
		return _id;
	}

	public final String getName() {
		return name;
	}
	
	/**
	 * Equality looks at name alone, so two entries with different _id values but the same name
	 * count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PreQuota))
			return false;
		PreQuota other = (PreQuota) obj;
		return other.name.equals(this.name);
	}
}
