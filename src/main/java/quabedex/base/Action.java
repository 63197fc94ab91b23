package quabedex.base;

/**
 * Callers run prepare once with the interview before execute.
 */
public interface Action {
	
	/**Prepare it for execution.
	 * @param env The SurveyInterview.*/
	void prepare(SurveyInterview env);
	
	/**Execute this item.*/
	void execute();
}
