/*
 * Two action constants, getidstates and getsurveylist, whose name() gives their text.
 */
package de.jalvivan.q.maildispatcher;

public enum MAILDISPATCHER_ACTION {
	getidstates,
	getsurveylist
}
