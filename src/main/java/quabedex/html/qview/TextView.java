/*
 * Renders a stem question: the head adds a graphical script only when the context is in graphical
 * mode, and the body writes the title followed by the stem text when the question has one.
 */
package quabedex.html.qview;

import quabedex.base.Expression;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.StemQuestion;
import quabedex.base.SurveyInterview;
import quabedex.html.qview.graphical.GraphicalTools;

/**
 * Renderer for a StemQuestion
 */
public final class TextView extends QuestionView
{
	public TextView(StemQuestion question, ScreenDefinition context)
	{
		super(question, (HtmlSurveyState) context);
	}

	@Override
	public final void writeHead(LineBuffer out)
	{
		final HtmlSurveyState ctx;
		if (GraphicalTools.isGraphical(ctx=(HtmlSurveyState) context, stateKey))
		{
			GraphicalTools.writeScript(out, question.getName(), "textq", null);
		}
	}

	@Override
	protected final void writeBody(LineBuffer out, boolean hasMedia, boolean mode, SurveyInterview interview)
	{
		// writeTitle checks the with-title and show-title settings itself.
		super.writeTitle(out, (HtmlSurveyState) context);
		Expression QuestionText;
		if ((QuestionText=((StemQuestion) question).getStem())!=null)
		{
			out.addLine(QuestionText.toString());
		}
	}
}
