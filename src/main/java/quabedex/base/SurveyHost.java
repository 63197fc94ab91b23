package quabedex.base;

import java.io.PrintWriter;

import quabedex.base.json.model.SurveySettings;

/**
 * Connects the runtime to its environment for logging, reports, resources, language and resetting
 * the answer.
 */
public interface SurveyHost
{
	/**
	 * Logger bekommt ein Event gemeldet
	 */
	public void log(String msg);

	public void printReport(boolean labels, CheckResult ut,
			boolean show_variables, boolean show_statistics,
			boolean collect_titles, boolean collect_qname, PrintWriter writer);

	/**
	 * Geräte-Key
	 */
	public String getSurveyName();

	/**
	 * Nutzerkonto das mit der LFD verknüpft ist
	 */
	public  String getRespId();
	
	/** 
	* Titel 
	* */
	public abstract String getCaseId();

	public abstract SurveyInterview getRuntime();

	RessourceAccess getLabelResources();

	RessourceAccess getDataResources();

	RessourceAccess getResources(SurveySettings info);

	String getLanguage();

	/**
	 * folder of the survey's data files, read by readjsondatafile
	 */
	String getDataDirectory();


	/** Antwort aufgeben */
	public abstract void reset();
}
