/*
 * Request body for the getidstates action: the RequestFrame fields plus the ids whose states are
 * asked for, filled when Gson parses the request.
 */
package de.jalvivan.q.maildispatcher;

import java.util.List;

import quabedex.base.json.model.RequestFrame;

public class GetIdStatesRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -505537067227448260L;

	private List<String> ids;

	public final List<String> getIds() {
		return ids;
	}
}
