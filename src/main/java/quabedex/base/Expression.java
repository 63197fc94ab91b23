package quabedex.base;

import java.util.List;

public abstract class Expression implements Named
{
	private String name;
	private boolean visible=true;
	
	Expression(String name)
	{
		this.name=name;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void setVisible(boolean visible)
	{
		this.visible=visible;
	}
	
	public final boolean isVisible()
	{
		return this.visible;
	}
	
	/**
	 * Evaluates the expression
	 */
	public abstract String evaluate();
	
	/**
	 * Returns the evaluated or the plain text of this expression, trimmed if strip is set
	 */
	public final String getText(boolean eval, boolean strip)
	{
		String text=eval?evaluate():toString();
		if (strip) text=text.trim();
		return text;
	}
	
	/**
	 * Sets a new text for this expression
	 */
	public abstract void set(String text, SurveyInterview context);
	
	public void prepare(SurveyInterview context)
	{
	}
	
	/**
	 * Collects the labels of this expression
	 */
	public void collectLabels(List<LabelledText> labels) 
	{		
	}
}
