package de.jalvivan.q.webcati.model;

import java.io.Serializable;

/**
 * Screen entry of a case's screen list: its name and question text.
 */
public class Screen implements Serializable {
	private static final long serialVersionUID = -2287405514672135964L;
	private String name, text;

	/**
	 * Both fields are set once here and have no setters.
	 */
	public Screen(String name, String text) {
		this.name = name;
		this.text = text;
	}
}
