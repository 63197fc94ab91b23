package quabedex.base;

abstract class Element 
{
	public void prepare(SurveyInterview context)
	{		
	}
	
	public abstract String render();
	
	public boolean isHidden()
	{
		return false;
	}
}
