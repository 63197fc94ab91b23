/*
 * Extends RequestFrame with a case id and two Boolean filters, visited and tagged, which return
 * null when not supplied.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.RequestFrame;

public class GetScreenlistRequestFrame extends RequestFrame {
	private static final long serialVersionUID = 6787454999655441434L;
	private String caseid;
	private Boolean visited,
	                tagged;
	
    public final String getCaseid() {
		return caseid;
	}
	
    public final Boolean getVisited() {
		return visited;
	}
    
    public final Boolean getTagged() {
		return tagged;
	}
}
