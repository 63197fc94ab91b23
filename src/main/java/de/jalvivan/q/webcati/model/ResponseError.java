/*
 * Holds an error code and its text, with no getters.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class ResponseError implements Serializable {
	private static final long serialVersionUID = -6770229483273197808L;
	private Integer code;
	private String errorText;
}
