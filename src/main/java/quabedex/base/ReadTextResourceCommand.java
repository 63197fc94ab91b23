/*
 * Action that, when prepared, warns through the context's logger if the named resource is not
 * readable for the current survey. When executed, it loads that resource as a language through the
 * context. prepare uses the stored context, not its argument.
 */
package quabedex.base;

final class ReadTextResourceCommand implements Action
{
	private String resourceName;
	private SurveyInterview context;
	
	ReadTextResourceCommand(String resourceName,SurveyInterview context)
	{
		this.resourceName=resourceName;
		this.context=context;
	}
	
	public void prepare(SurveyInterview parent)
	{		
		String blockID=context.getSurveyName(); 
		if (!context.getResources().isReadable(blockID, resourceName))
		{
			String message=String.format("ReadTextRessource(\"%s\") file not found", resourceName);
			context.getLogger().warning(message);
		}
	}
	
	public void execute()
	{
		context.loadLanguage(resourceName);
	}
}
