/*
 * Holds a survey's name, its owning QServer, its cases and its accounting state; the constructor
 * starts it OPEN, with an empty case list and the current time as its start.
 */
package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Survey of a server with its counted cases; it starts open, dated at creation.
 */
public class Survey implements Serializable {
	private static final long serialVersionUID = -1654205973108238290L;

	private String name;

	private QServer server;
	private List<QCase> cases;

	private Date start;
	private ACC_STATE state;

	public Survey(String name) {
		this.name = name;
		cases = new ArrayList<>();
		start = new Date();
		state = ACC_STATE.OPEN;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Only stores the reference; the server's own survey list is not changed here.
	 */
	public final void setServer(QServer server) {
		this.server = server;
	}

	/**
	 * The live list is returned, so changes to it change this survey's cases and the sum in
	 * QServer.getCount.
	 */
	public final List<QCase> getCases() {
		return cases;
	}

	public final Date getStart() {
		return start;
	}

	public final void setStart(Date start) {
		this.start = start;
	}

	public final ACC_STATE getState() {
		return state;
	}

	public final void setState(ACC_STATE state) {
		this.state = state;
	}
}
