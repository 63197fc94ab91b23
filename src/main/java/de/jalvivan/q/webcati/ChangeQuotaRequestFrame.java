/*
 * Extends RequestFrame with a list of Quota entries, which getData returns as the same list, not a
 * copy.
 */
package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.model.Quota;

import java.util.List;

import quabedex.base.json.model.RequestFrame;

class ChangeQuotaRequestFrame extends RequestFrame {
	private static final long serialVersionUID = -679001827301916577L;
	private List<Quota> data;
	public final List<Quota> getData() {
		return data;
	}
}
