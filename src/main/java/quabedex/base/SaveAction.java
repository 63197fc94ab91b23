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
		// Null or empty scripts leave nothing to parse.
		if (CapiActionHandler.isNullOrEmpty(script))
			return;
		try
		{
			ComputeParser.parseCompute(Token.parse(script), x);
		}
		catch (Exception ex)
		{
			// errors are ignored
		}
	}

	@Override
	public final String describe()
	{
		return "save['" + script + "']";
	}
}
