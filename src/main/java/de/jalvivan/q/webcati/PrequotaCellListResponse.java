/*
 * Extends CatiResponse with a list of PreQuotaCell entries, returned by getData as held, and null
 * when no data was filled in.
 */
package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.model.CatiResponse;
import de.jalvivan.q.webcati.model.PreQuotaCell;

import java.util.List;

class PrequotaCellListResponse extends CatiResponse {
	private static final long serialVersionUID = 9041539713766628619L;
	private List<PreQuotaCell> data;
	public final List<PreQuotaCell> getData() {
		return data;
	}
}
