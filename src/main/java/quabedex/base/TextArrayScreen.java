package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * "textarray name = { "a" "b" }" or "textarray name = question": a list of (translatable) texts
 * that containstext(name, text) looks through.
 */
final class TextArrayScreen extends QuestionVariable
{
	/**
	 * May hold null entries; checkSysName skips them and size counts them.
	 */
	private ContentBase[] texts;

	TextArrayScreen(String name, ContentBase[] texts, SurveyInterview context)
	{
		super(name, context);
		format = null;
		this.texts = texts;
	}

	/**
	 * The texts are the quoted strings of the statements in the braces; each becomes a text
	 * element name.1, name.2, ...
	 */
	TextArrayScreen(String name, Token[] statements, SurveyInterview context)
	{
		super(name, context);
		format = null;
		List<ContentBase> list = new LinkedList<ContentBase>();
		for (Token statement : statements)
		{
			// A statement is either a token list or a single token. Both are searched token by
			// token.
			Token[] tokens = statement instanceof TokenList ? ((TokenList) statement).toArray()
					: new Token[] { statement };
			for (Token t : tokens)
			{
				if (t.getType() == 3)
					list.add(context.addTextElement(name + "." + (list.size() + 1), t.getText()));
			}
		}
		texts = list.toArray(new ContentBase[0]);
	}

	@Override
	public final boolean isTextArray()
	{
		return true;
	}

	/**
	 * @return true if one of the texts equals the given text
	 */
	public final boolean checkSysName(String text)
	{
		for (ContentBase content : texts)
		{
			// Compares the raw text exactly, with case.
			if (content != null && text.equals(content.getRawText()))
				return true;
		}
		return false;
	}

	@Override
	public final int size()
	{
		// Counts every slot, null entries included.
		return texts.length;
	}
}
