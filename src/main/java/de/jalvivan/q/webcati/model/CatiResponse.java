/*
 * Response base holding a success flag and an error object; getSuccess returns the Boolean, which
 * is null when it was never set.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class CatiResponse implements Serializable {
	private static final long serialVersionUID = 2856132043589367124L;
	private Boolean success;
	private ResponseError error;
	public final Boolean getSuccess() {
		return success;
	}
}
