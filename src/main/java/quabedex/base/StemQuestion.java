/*
 * A question whose screen text, when present, is registered with the context as a text element
 * named <name>_st. Its table is built by the logger from the definition's data source. It reports
 * with type "text", and apply does nothing.
 */
package quabedex.base;

import quabedex.base.json.reporting.JQuestion;

public final class StemQuestion extends AbstractQuestion2
{
	private Expression stem;
	
	public StemQuestion(QuestionDefinition def) 
	{
		super(def);
		Logger log=context.getLogger();
		
		String screenText=def.getScreenText();
		if (screenText!=null) stem=context.addTextElement(this.getName()+"_st", def.getScreenText());
		table=log.parseStem(this,def.getDataSource());
	}

	@Override
	public void apply() 
	{		
	}
	
	public JQuestion toReport()
	{
		JQuestion question=super.toReport();
		question.setType("text");
		return question;
	}
	
	public void save() 
	{
		super.save();
	}

	public Expression getStem()
	{
		return stem;
	}
}
