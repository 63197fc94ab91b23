/*
 * Names of predefined survey system variables, most of them with a leading underscore; template1
 * to template8 have none.
 */
package quabedex.base.enums;

/**
 * predefined system variables of a survey
 */
public enum SYSVARS {
	_breakcount,
	_browser, 
	_caseid, _currentScreen,
	_duration,
	_finishdate, _finished, _finishtime,
	_ip, 
	_jsessionid,
	_os,	
	_quotaerrormsg, _randomid, _respid, _resume,
	_startdate, _startdayofweek, _starttime, _surveyname,
	_uniquekey, _useragent,
	template1, template2, template3, template4, template5, template6, template7, template8
}
