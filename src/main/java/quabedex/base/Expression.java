package quabedex.base;

import java.util.List;

public abstract class Expression implements Named
{
	private String name;
	private boolean visible=true;
	/** the text is encoded in getEncoded and offered for translation; off for css, scripts and json */
	private boolean encoding=true;
	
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
		// With eval set, the text comes from evaluate(), otherwise from toString().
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
	
	public final void setEncoding(boolean encoding)
	{
		this.encoding=encoding;
	}
	
	public final boolean isEncoding()
	{
		return encoding;
	}
	
	/**
	 * Returns the text with quotes, ampersands and angle brackets written as entities, or the plain
	 * text if encoding is off
	 */
	public final String getEncoded()
	{
		String text=toString();
		// A null text is returned as null, even with encoding on.
		if (!encoding || text==null) return text;
		StringBuilder sb=new StringBuilder(text.length());
		for (int i=0;i<text.length();i++)
		{
			char c=text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the text as it was set, before any replacement
	 */
	public String getRawText()
	{
		return toString();
	}
	
	/**
	 * Collects the labels of this expression
	 */
	public void collectLabels(List<LabelledText> labels) 
	{		
	}
}
