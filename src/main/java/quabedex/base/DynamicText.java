package quabedex.base;

import java.util.List;

/**
 * A script text (with text replacement on) or the text of an action (file name, mail text,
 * script) whose @insert(...) parts, and in template mode its @save(...) parts, are worked out each
 * time it is used.
 */
public final class DynamicText extends ContentBase
{
	private SurveyInterview context;

	private boolean template;

	/** the parsed text, null until prepared */
	private TemplateSegment segments;

	public DynamicText(String name, String text, SurveyInterview context)
	{
		this(name, text, context, false);
	}

	public DynamicText(String name, String text, SurveyInterview context, boolean template)
	{
		super(name, text);
		this.context = context;
		this.template = template;
	}

	@Override
	public final void prepare(SurveyInterview context)
	{
		this.context = context;
		// A null text is parsed as an empty one.
		segments = new TemplateSegment(text == null ? "" : text, context, template);
		segments.initialize(context);
	}

	@Override
	public final void set(String text, SurveyInterview context)
	{
		this.text = text;
		this.context = context;
		// Dropping the segments makes the next use reparse the new text.
		segments = null;
	}

	@Override
	public final void collectLabels(List<LabelledText> labels)
	{
		// Before the first prepare there are no segments, so no labels are collected.
		if (segments != null)
			segments.collectQuestions(labels);
	}

	@Override
	public final String toString()
	{
		// A lazy prepare with the last context given, for a text that was set but never prepared.
		if (segments == null)
			prepare(context);
		return segments.toString();
	}
}
