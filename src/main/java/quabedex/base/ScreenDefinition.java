package quabedex.base;

/**
 * How the screens of an interview are shown: the settings of the script's html blocks.
 */
public abstract class ScreenDefinition
{
	/**
	 * bind the definition to the interview before the script is read
	 */
	public abstract void load(SurveyInterview interview);

	/**
	 * read the content of an html block of the script
	 *
	 * @param content text between the braces
	 * @param command the command line
	 * @param logger logger
	 * @param interview interview
	 */
	public abstract void parseHtml(String content, String command, Logger logger, SurveyInterview interview);

	/**
	 * @return int index of the settings that apply to the questions and screens read now
	 */
	public abstract int getCount();
}
