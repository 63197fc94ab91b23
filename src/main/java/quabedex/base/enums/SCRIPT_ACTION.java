/*
 * Lowercase script action identifiers in a plain enum with no fields or methods, so each
 * constant's name and position are all it carries.
 */
package quabedex.base.enums;

public enum SCRIPT_ACTION {
	add,
	appendtext,
	changepbar,
	clear,
	dec,
	decquota,
	dialerplaybackoff,
	dialerplaybackon,
	dialerrecordoff,
	dialerrecordon,
	exit,
	/**
	 * for_, if_ and while_ take a trailing underscore because for, if and while are reserved words
	 * in Java.
	 */
	for_,
	foreach_,
	findmaxvalindex,
	findminvalindex,
	fromdb,
	getcountvalue,
	if_,
	inc,
	incquota,
	insertlabels,
	lalign,
	load,
	loadarray, 
	loadarrayex, 
	performhttprequest,
	print,
	printtext,	
	ralign,
	readdatafile,
	readjsondatafile,
	readrawjsondatafile,
	readtextressource,
	remove,
	removeduplicates,
	replaceall,
	rotateleft,
	script,
	sendmail,
	set,
	setcurrentscreen,
	setdecimalseparator,
	setgroupingseparator,
	setnextscreen,
	settext,
	shuffle,
	strcutleft,
	strcutright,
	syncsort, // synchronized sort
	todb,
	unknown,
	while_,
	writejsontosurvey
}
