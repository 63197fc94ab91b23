/*
 * UI page identifiers in a plain enum with no fields or methods. Each constant's name and
 * declaration order are all it carries, so reordering the constants changes ordinal().
 */
package quabedex.base.enums;

public enum UI_PAGE {
	android, 
	capilogin, 
	capidownloadsurvey, capiserverlogin, capiserversurveylist, capisurveylist, capisurveymainmenu, 
	changequota,
	deletecase, doc,
	editcase, editcolmap, editdata, editnativelang, editsurvey, editvarinc, error, exportdata,
	gtcselection,
	licenseresult,
	newsurvey,
	progress,
	quotamenu,
	reportingsetup,
	savevariable, showids, startinterview, 
	tableassign, translation, translationmain, translationssaved, 
	update, 
	voting, votingcommandresult, votingclients
	}
