/*
 * Survey element of type 3 whose label is set from its id and whose string form is that label. The
 * copy constructor takes over the same label reference. getKey2 asks the parent for its next
 * serial, so each call yields a new key such as <path>_tl_<n>.
 */
package quabedex.base;

public final class TextElement2 extends SurveyElement
{
	TextElement2(String id, SurveyInterview context,SurveyElement parent) 
	{
		super(parent,id);
		this.type=3;
		setLabel(id,context);
	}
	
	/**
	 * Copy constructor
	 */
	TextElement2(TextElement2 current, SurveyElement parent)
	{
		super(parent,current);
		this.label=current.label;
	}

	@Override
	protected String getKey2() 
	{
		String key=parent.getPath()+"_tl_"+parent.nextSerial();
		return key;
	}
	
	public String toString()
	{
		return label.toString();
	}
}
