/*
 * Holds a prequota cell's counters (contact, failure, open, retry, success, unused, wanted), its
 * ids, text fields and enabled flag. Getters expose the success count, the wanted total and the
 * value.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class PreQuotaCell implements Serializable {
	private static final long serialVersionUID = 191563351171892870L;
	private Integer currentWithContact, 
					currentWithFailure, 
					currentWithOpenState,
					currentWithRetry, 
					currentWithSuccess, 
					currentWithUnused, 
					totalWanted, 
					_rev;
	private String  customerID,
					description,
					effectiveCellBlockType, 
					name, 
					_id,
					_cid,
					prequotaCellBlockType,
					prequotaID,
					studyID,
					value;
	private Boolean enabled;

	public final Integer getCurrentWithSuccess() {
		return currentWithSuccess;
	}

	public final Integer getTotalWanted() {
		return totalWanted;
	}

	public final String getValue() {
		return value;
	}
	
	/**
	 * Equality uses value alone, so cells that differ in counters or name but share a value match
	 * in list lookups such as indexOf.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PreQuotaCell))
			return false;
		PreQuotaCell other = (PreQuotaCell) obj;
		return other.value.equals(this.value);
	}
}
