/*
 * Servlet action identifiers in a plain enum with no fields or methods, grouped by initial letter
 * in roughly alphabetical order. Each constant's name and ordinal are all it carries.
 */
package quabedex.base.enums;

public enum SERVLET_ACTION {
	addlanguage,
	addquota, admin, adminmenu,
	/**
	 * On and off pairs such as autostartappblockon and autostartappblockoff are separate
	 * constants, not one action with a flag.
	 */
	androidadbimport,androidappreset,androiddeletesurvey,androidlicensing, archivesurvey, autostartappblockoff, autostartappblockon, autostartnetblockoff, autostartnetblockon, 
	capidelete, capidownloadsurvey, capigetserversurveylist, capiinterviewerlogin, capilogin, capiresume, capisaveserversettings, capiserverlogin, capisurveymainmenu, capiuploaddata, capturemediaupload, 
	/**
	 * Java rejects duplicate constant names at compile time, so a name repeated across these lines
	 * would not compile.
	 */
	changeidstate, changelang, changequota, changerespidstate, checkskript2, clearid, clearowner, clientrequest, countquota, createlrs, createsurvey,
	deletecase, deletemediaupload, deletesurvey, dolicense, dotranslation, downloadcolmap, downloaddata, downloadfile, downloadmultis, downloadnativelang, downloadsingles, downloadvarinc,
	editcase, editcolmap, editnative, editnativelang, editquota, editreporting, edituserconfig, editvarinc, expandskript, exportdbtable, exportjson, exportopenmedia, exportsurvey,
	filemenu, freezeinterviews,
	generateids, getfile, getjson, getlogfile, getobserverdata, getstatus, getvotingclients, gtcfileupload, gtctables,
	idmenu, idspagedatatable, importsurvey, initiallogin,
	lang2lrs, login, logout, lrs2translation,
	makeowner,
	next,
	openfile,
	printcase, printinterview, printquestionnaire, progress,
	quotamenu,
	readfromdatalist, readfrommiddb, readfrommildb, rebuildcolmap, rebuilddata, rebuildnativelang, rebuildvarinc, removerespid, resetvoting,
	savefile, savegtctableassign, savereporting, savetranslation, saveuser, saveuserassign, savevariable, sendsurvey, setsurveystatus, settranslators, showgtctable, showid, showquota, startappblock, startnetblock, startreadonly, startsurvey, startvoting, stopappblock, stopnetblock, surveyoverview, surveystats,
	translation,
	/**
	 * The trailing comma after validateids is legal in Java and adds no constant, so new entries
	 * can be appended without editing this one.
	 */
	unknown, uploadcolmap, uploadids, uploadpreloads, uploadquota, userassign, validateids,
 	}
