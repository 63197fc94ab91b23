package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyState;

/**
 * class used internally to denote segments in text.
 *
 *
 */
final class TemplateSegment
{

	private String text;

	private Element element;

	private TemplateSegment next;

	/**
	 * build a text segment
	 *
	 * raw in text, @insert(...)
	 *
	 */
	TemplateSegment(final String s, final SurveyInterview context)
	{
		// Delegates with template=false, so only @insert tags are split out and @save stays in the
		// literal text.
		this(s,context,false);
	}


	/**
	 * build a text segment
	 *
	 * raw in text, @insert(...), @save(...)
	 *
	 */
	TemplateSegment(final String s,
					final SurveyInterview context,final boolean template)
	{
		final Logger logger = context.getLogger();
		int index;
 		String temp;
 		int index2;

 		text = "";
 		element = null;

 		// check for @INSERT
 		index = s.indexOf("@insert");

 		// none found: check for @save, else use the whole text
 		if( index < 0 )
 		{
 			// @save is only honoured in template mode; a plain segment keeps the whole string as
 			// text.
 			if( template && (index2=s.indexOf("@save"))>=0 )
 			{
 				// A tag needs at least one character after "@save(" to be parsed, e.g. "@save(x"
 				// is length index2+7.
 				if( s.length() > (index2 + 6) )
 				{
 					// text until @save
 					text = s.substring(0, index2);

 					int index3 = index2 + 5; //length of @save
 					int end = findClosingBracket( s.toCharArray(),
 											index3);

 					// end equal to index3+1 means "()" with no element name; the whole input is
 					// then kept as literal text.
 					if( end<0 || index3>=(end-1)  )
 					{
 						text = s;
 						if( context.getLogger().isEnabled() )
 						{
 							if(end<0)
 								logger.error("bad bracket syntax in @save(): " + s);
 							else
 								logger.error("no closing bracket or no element in @save(): " + s);
 						}
 					}

 					// Even after the error branch, a found bracket still yields a SaveAction, so
 					// the text can hold both the full input and the element.
 					if( (end>0) )
 					{
 						element = new SaveAction(s.substring(index3+1, end));
 						// next element
 						if( s.length() > (end + 1) )
 						{
 							// The rest after the closing bracket becomes a chained segment, so
 							// every tag in the string is parsed recursively.
 							next = new TemplateSegment(s.substring(end + 1),
 												context,template);
 						}
 					}
 				}
 				// too short for a tag
 				else
 				{
 					if( context.getLogger().isEnabled() )
 						logger.error("error in @save: " + s);
 				}
 			}
 			else
 			{
 				text = s;
 			}
 			return;
 		}

 		// @insert was found at index
		// is valid tag?
		if( s.length() > (index + 8) )
		{
			// save text previous to @insert
			text = s.substring(0, index);

			// index3 points at the character right after "@insert", which must be the opening
			// bracket for findClosingBracket to accept it.
			int index3 = index + 7; //length of @insert
			int end = findClosingBracket( s.toCharArray(),
									index3);

			// As with @save, an empty "()" keeps the raw input as text and only warns.
			if( end<0 || index3>=(end-1)  )
			{
				text = s;
				if( context.getLogger().isEnabled() )
				{
					if(end<0)
						logger.warning("bad bracket syntax in @insert(): " + s);
					else
						logger.warning("no closing bracket or no element in @insert(): " + s);
				}
			}

			// element
			if( (end>0) )
			{
				boolean select = false;
				temp = s.substring(index3+1, end);

				// syntax @insert(select Q1)
				if( temp.length() > 6 && temp.substring(0, 6).toLowerCase()
						.equals("select"))
				{
					// Only the exact form "select NAME" (two tokens) is treated specially; other
					// select text falls through to a variable value.
					Token[] tokens = Token.parse(temp);
					if( tokens.length==2 )
					{
						AbstractQuestion2 q = context.getQuestion(tokens[1].getText());
						if( q!=null )
						{
							HtmlSurveyState lst = (HtmlSurveyState)q.getFormat();
							// format 3 is the select format
							if( !(q instanceof SingleQuestion) || lst.getLayout(q.getAnswerCount())!=3 )
								logger.warning("@insert(select "+q.getName()+"): Question has to be a SingleQ in SELECT format");
							element = new QuestionText(q);
							select = true;
						}
					}
				}

				// Anything not recognised as a select becomes a plain variable lookup by its
				// bracket content.
				if( !select )
				{
					element = new VariableValue(temp);
				}

				// next element
				if( s.length() > (end + 1) )
				{
					next = new TemplateSegment(s.substring(end + 1), context, template);
				}
			}
		}
		// too short for a tag
		else
		{
			if( context.getLogger().isEnabled() )
				logger.error("error in @insert: " + s);
		}
	}

	/**
	 * find the closing bracket in char[] s, beginning with the opening bracket at index index1
	 *
	 * @param s char[]
	 * @param index1 index of opening bracket
	 * @return -1 or the index of the closing bracket
	 */
	private static int findClosingBracket( final char[] s,
								final int index1)
	{
		int index,count;
		char c,endc,open;
		endc=0;

		if( s==null )
			return -1;
		if( index1>=s.length )
			return -1;
		// The character at index1 decides the closing character; anything but ( [ " ' { returns
		// -1.
		open = s[index1];
		switch (open) {
			case '(':
				endc=')';
				break;
			case '[':
				endc=']';
				break;
			case '\"':
				endc=open;
				break;
			case '\'':
				endc=open;
				break;
			case '{':
				endc='}';
				break;
			default:
				return -1;
		}

		index = index1;
		count=1;
		// Nesting is counted for the same bracket kind only, e.g. "(a(b))" from 0 returns 5; other
		// bracket kinds inside are ignored.
		while (count>0)
		{
			index++;
			// no closing bracket
			if( index>=s.length )
				return -1;
			c = s[index];
			// closing is tested first, so quotes (same char to open and close) terminate
			if( c==endc )
				count--;
			else if( c==open )
				count++;
		}

		return index;
	}

	/**
	 * add an entry for a read-only embedded element to the list
	 *
	 * @param list List is filled
	 */
	public final void collectQuestions( final List<LabelledText> list )
	{
		// Adds one entry per read-only element of this segment only; chained segments are not
		// visited.
		if( element!=null && element.isReadOnly() )
		{
			ReadOnlyText rt = (ReadOnlyText)element;
			// placeholder entry for the read-only element
			list.add(null);
		}
	}

	/**
	 * initialize this text
	 *
	 * @param context
	 */
	public final void initialize(final SurveyInterview context )
	{
		TemplateSegment segment = this;

		// Walks the whole chain iteratively, so every element after this one is initialized too.
		while(segment!=null)
		{
			if( segment.element!=null )
			{
				segment.element.prepare(context);
			}
			segment = segment.next;
		}
	}

	@Override
	public final String toString()
	{
		String temp,temp2;
		String s = text;

		temp2=null;
		// A null render adds nothing, so the text prefix is still emitted.
		if( element!=null )
			temp2 = element.render();
		if( temp2!=null ) s+=temp2;
		if( next!=null )
		{
			// Recursion follows the chain, so the rendered result is the concatenation of all
			// segments in order.
			temp = next.toString();
			s+=temp;
		}
		return s;
	}

}
