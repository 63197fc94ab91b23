/*
 * Script command identifiers in a plain enum with no fields or methods, so each constant's name
 * and declaration order are all it carries. The constants run in roughly alphabetical order, and
 * inserting a new one shifts the ordinal of every constant after it.
 */
package quabedex.base.enums;

public enum SCRIPT_COMMAND {
	actionblock, 
	addlabels,
	anchortext,
	array, arrayinitmode, arraysortorder,	
	/**
	 * assert_ carries a trailing underscore because assert is a reserved word in Java; if_ follows
	 * the same rule.
	 */
	assert_, autochangepbar,
	bipolar, block,
	/**
	 * This line holds every constant starting with c. Java rejects a duplicate constant name at
	 * compile time, so a name repeated anywhere in the list would not build.
	 */
	callprefunction, callproceedrequestfunction, caseinusemsg, catiaddressdata, changelanguageactionblock, checksum, clearfilteredquestions, clearscreenonback, cmplactionblock, completedexitcode, component, compute, computemissingaszero, continueactionblock, coordinates, createdefaultsortid, createlabelopenvalidation, css, customsurveyobject,
	/**
	 * decimalSeparator and groupingSeparator break the all-lowercase pattern. Enum.valueOf matches
	 * names case-sensitively, so any lookup by name must use this exact casing.
	 */
	databaseconnection, datalist, datasendcondition, datawritecondition, decimalformat, decimalSeparator, decisionvar, defaultlanguage, defaultnomissing, dictfilevar, disableexitonassert, 
	enablekeyboard, enabletextreplace, endfilter, export, exportmapping, exporttext, exporttitle, extensions, 
	fileviolation, finishforward, flt,	
	generalheader, griditemrestrict, griditems, gridlabelfooter, gridlabelheader, gridlabelrestrict, gridlabels, gridopennomissing, group, groupingSeparator, gtcdataexportcondition, gtcreplaceexistingcases,
	html, htmllabels, htmlpostlabels, htmlposttext, htmlprelabels, htmlpretext,
	idclosedmsg, if_, ignoreassert, ignorefilter, ignorenomissing, initactionblock, initquotainstantly, insertlabels, intrandom, invalididmsg, invalidsinglemsg, itemmissingtext,
	javalibclass, javascript, jshandler, json,
	label, labelopenerrormessage, labelrepeat, labels,
	mailbox, maxfilesize, maxnumanswers, minnumanswers, missingtext, missingvalue, multiexportlimit, multigridq, multiq, multiqtextinsert, 
	noanswerlabel, nomissing, numq, numqdecimalseparators, opennumformat, openq, oversizearray, 
	passwdq, pbarmax, postedit, posteditable, posthelptext, postinterviewerhelptext, preassertionactionblock, prehelptext, preinterviewerhelptext, prequotavar, presetfromlast, quotagroup, 
	quotavar, quotawritecondition, 
	repeatgridanchor, restrict, restrictvar, resumeactionblock,
	saveip, screen, screentext, setfilter, setfilteronly, settext,
	sharelabels, showallerrors, showhelptext, showinterviewerhelptext, showmaxlabels, simpledatabaseconnection, singlegridq, singleq, sortid, sortorder, src1, src2, src3, src4, srcreplace, startactionblock, surveyclosedmsg,
	text, textarray, textelement, textq, timeoutactionblock, title, transpose, 
	unknown, uploadq, vararray,
	writeobserverfiles, writerescuedata, writetimestamp, writeviewingtime
}
