package de.jalvivan.q.webcati.enums;

/**
 * Names the request actions as plain lowercase constants with no extra data.
 */
public enum WEBCATI_ACTION {
	auth,
	changequota,
	getcurrentinterviews,
	getquota,
	getscreen,
	getscreenlist,
	getsurveylist,
	postedit
}
