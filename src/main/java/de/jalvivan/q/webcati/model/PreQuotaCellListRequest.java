/*
 * Fills the inherited customer, study and prequota IDs and keeps the default paging of limit -1,
 * page 1 and start 0.
 */
package de.jalvivan.q.webcati.model;

public class PreQuotaCellListRequest extends CatiListRequest {
	private static final long serialVersionUID = 1122325242905845163L;

	public PreQuotaCellListRequest(String customerID, String studyID, String prequotaID) {
		this.customerID = customerID;
		this.studyID = studyID;
		this.prequotaID = prequotaID;
	}
}
