/*
 * Sets only the customer and study IDs; prequotaID stays null and paging keeps its defaults.
 */
package de.jalvivan.q.webcati.model;

public class PreQuotaListRequest extends CatiListRequest {
	private static final long serialVersionUID = 1122325242905845163L;

	public PreQuotaListRequest(String customerID, String studyID) {
		this.customerID = customerID;
		this.studyID = studyID;
	}
}
