/*
 * Extends CatiResponse with a list of PreQuota entries, returned unchanged by getData, and null
 * when not filled in.
 */
package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.model.CatiResponse;
import de.jalvivan.q.webcati.model.PreQuota;

import java.util.List;

class PrequotaListResponse extends CatiResponse {
	private static final long serialVersionUID = 9041539713766628619L;
	private List<PreQuota> data;
	public final List<PreQuota> getData() {
		return data;
	}
}
