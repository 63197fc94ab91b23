/*
 * Extends RequestFrame with paging values (limit, page, start) plus query and state strings. All
 * of them stay null unless filled from outside, so callers of the getters must handle null.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.RequestFrame;

public class GetQuotaRequestFrame  extends RequestFrame {
	private static final long serialVersionUID = 6787454999655441434L;
	private Integer limit,
	                page,
	                start;
	private String query,
                   state;
	
    public final Integer getLimit() {
		return limit;
	}
	
    public final Integer getPage() {
		return page;
	}
	
    public final String getQuery() {
		return query;
	}
	
    public final String getState() {
		return state;
	}
}
