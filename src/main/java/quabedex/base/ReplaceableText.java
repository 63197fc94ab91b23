package quabedex.base;

import java.util.List;

/**
 * A text whose @insert(...) parts are replaced by the current values each time it is shown.
 */
final class ReplaceableText extends ContentBase
{
	private SurveyInterview context;

	/** the parsed text, null until prepared */
	private TemplateSegment segments;

	ReplaceableText(String name, String text, SurveyInterview context)
	{
		super(name, text);
		this.context = context;
	}

	@Override
	public final void prepare(SurveyInterview context)
	{
		this.context = context;
		segments = new TemplateSegment(text == null ? "" : text, context);
		segments.initialize(context);
	}

	@Override
	public final void set(String text, SurveyInterview context)
	{
		this.text = text;
		this.context = context;
		segments = null;
	}

	@Override
	public final void collectLabels(List<LabelledText> labels)
	{
		if (segments != null)
			segments.collectQuestions(labels);
	}

	@Override
	public final String toString()
	{
		if (segments == null)
			prepare(context);
		return segments.toString();
	}
}
