/*
 * Holds a compute script that prepare tokenizes and passes with the survey interview to
 * ComputeParser.parseCompute; render adds no text, and describe shows the script quoted.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.tokenizer.Token;

final class SaveAction extends Element
{
	private String script;

	SaveAction(final String script)
	{
		this.script = script;
	}

	@Override
	public final void prepare(final SurveyInterview x)
	{
		if (CapiActionHandler.isNullOrEmpty(script))
			return;
		// Exceptions from parsing the script are swallowed, so a bad script does not stop the
		// caller.
		try
		{
			ComputeParser.parseCompute(Token.parse(script), x);
		}
		catch (Exception ex)
		{
			// errors are ignored
		}
	}

	/**
	 * The save element writes nothing into the text.
	 */
	@Override
	public final String render()
	{
		return null;
	}

	@Override
	public final String describe()
	{
		return "save['" + script + "']";
	}
}
