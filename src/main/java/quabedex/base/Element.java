package quabedex.base;

/**
 * Default hooks: prepare does nothing, and the element is neither hidden nor read-only.
 */
abstract class Element implements Described
{
	public void prepare(SurveyInterview context)
	{		
	}
	
	public abstract String render();
	
	public boolean isHidden()
	{
		return false;
	}
	
	/**
	 * true for an element that stands for a labelled text
	 */
	public boolean isReadOnly()
	{
		return false;
	}
}
