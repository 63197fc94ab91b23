/*
 * Base for paged list requests, with customer, study and prequota IDs; limit defaults to -1, page
 * to 1 and start to 0.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class CatiListRequest implements Serializable {
	private static final long serialVersionUID = 2856132043589367124L;
	protected String  customerID, 
					  studyID, 
					  prequotaID;
	protected Integer limit = -1, 
					  page = 1,
					  start = 0;
}
