/*
 * Variable whose content lives in an Expression registered with the context as te_<name>. getText
 * returns the evaluated, trimmed text, while raw and stored text return it unevaluated. setText
 * replaces the text and re-prepares the expression. Persistence follows the special flag.
 */
package quabedex.base;

public final class TextElement extends QuestionVariable
{
	private Expression expression;
	private boolean special;
	
	public TextElement(String name, SurveyInterview context)
	{
		// Delegates with special set to false; the varType assignment repeats the one in the
		// three-argument constructor.
		this(name,context,false);
		this.varType=Variable.VARTYPE.TEXTELEMENT;
	}
		
	public TextElement(String name, SurveyInterview context, boolean special)
	{
		super(name,context);
		varType=Variable.VARTYPE.TEXTELEMENT;
		// Runs after super so this.name and this.context are already set.
		this.expression=this.context.addTextElement("te_"+this.name,"");
		setFormat(null);
		setListener(null);
		this.special=special;
	}
	
	public void reset() 
	{
		setText("");
	}

	public int getLength() 
	{
		// Measures the unevaluated text, so the size reflects what was set, not the evaluated
		// output.
		return expression.toString().length();
	}
	
	public final int getSize()
	{
		return getLength();
	}

	public String[] getNames() 
	{
		return new String[]{("@"+getFullName())};
	}

	public String[] getValueStrings(String chkStr)
	{
		// Example: a "b" becomes "a 'b'", including the outer quotes.
		return new String[] {("\""+chkStr.replaceAll("\"","'")+"\"")};
	}
	
	public String getText()
	{
		return expression.getText(true,true);
	}
	
	public String getRawText()
	{
		return expression.toString();
	}
	
	public String getStoredText()
	{
		return expression.toString();
	}
	
	public void setText(String text)
	{
		expression.set(text,context);
		// Prepare runs after set so later evaluation sees the new content.
		expression.prepare(context);
	}

	@Override
	public String getStringValue()
	{
		return getRawText();
	}

	/**
	 * Only a text element declared "saved" keeps its text with the case.
	 */
	@Override
	public boolean isPersistent()
	{
		return special;
	}

	public void setValue(String value) 
	{
		setText(value);
	}

	public boolean isSpecial()
	{
		return special;
	}
}
