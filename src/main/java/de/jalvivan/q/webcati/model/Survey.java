/*
 * Holds a survey's name, fixed at construction, plus a title and an active flag set afterwards;
 * active defaults to false.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class Survey implements Serializable {
	private static final long serialVersionUID = -3903855120254513681L;
	private String name, title;
	private boolean active;

	public Survey(String name) {
		this.name = name;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}
}
