/*
 * Variable whose value is a plain string. getValue turns it into a number only when it is numeric,
 * and otherwise gives 0. Names get an "@" prefix. Value strings are double-quoted, with inner
 * double quotes turned into single quotes. collectNames emits a declaration line from a custom
 * entry.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Questions that store a string value
 */
public class StringQuestion extends QuestionVariable
{
	protected String text="";

	/**
	 * Constructs a string variable
	 */
	public StringQuestion(String name, SurveyInterview context)
	{
		super(name,context);
		format=new OpenVariableDefinition();
	}

	public final void setValue(Value value)
	{
		text=value.toString();
	}
	
	public final VariableDefinition createDefaultFormat()
	{
		return new OpenVariableDefinition();
	}
	
	public final String[] getNames()
	{
		return new String[]{"@"+getFullName()};
	}

	public final String[] getValueStrings(String chkStr)
	{
		// Example: He said "hi" becomes "He said 'hi'", including the outer quotes.
		return new String[] {"\""+chkStr.replaceAll("\"","'")+"\""};

	}

	public final Value getValue() 
	{
		double num=0;
		String content=getText();
		// "12.5" gives 12.5; "abc" or an empty text gives 0.
		if (ComputeParser.isNumeric(content)) num=ComputeParser.parseDouble(content);
		return new Value(num);
	}

	public final int getLength()
	{
		if (text==null) return 0;
		else return text.length();
	}

	public String getText()
	{
		return text;
	}

	@Override
	public String getStringValue()
	{
		return text;
	}

	public final String getRawText()
	{
		return text;
	}

	public void setValue(String value)
	{
		this.text=value;
	}

	public void reset() 
	{
		setValue("");
	}

	public final LineBuffer collectNames(NameTree customs)
	{
		LineBuffer l=new LineBuffer();
		// The entry's value is a token array, with the label at index 1 and the size at index 2
		// (non-numeric size gives 0). With no entry the buffer stays empty.
		NamedValue entry=(NamedValue) customs.get(name);
		
		if (entry!=null) 
		{
			Token[] names=(Token[]) entry.getValue();
			String label=names[1].getText();
			int size=ComputeParser.parseIntOrZero(names[2].getText());
			l.addLine("Variable "+getFullName()+" = alpha "+label+" "+size+";");
		}
		
		return l;
	}
}
