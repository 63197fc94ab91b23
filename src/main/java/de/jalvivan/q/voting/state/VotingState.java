/*
 * Holds a label, a fresh LineBuffer for its lines and an enabled flag that starts false, exposed
 * through plain getters.
 */
package de.jalvivan.q.voting.state;

import quabedex.base.LineBuffer;
import quabedex.base.Labelled;

public class VotingState {
	private Labelled label;
	private LineBuffer lines;
	private boolean enabled;
	
	public VotingState(Labelled l) {
		label = l;
		lines = new LineBuffer();
		enabled = false;
	}

	public Labelled getLabel() {
		return label;
	}
	
	public LineBuffer getLines() {
		return lines;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
