package quabedex.html.qview;

import com.google.gson.Gson;

import quabedex.base.EntityMap;
import quabedex.base.LineBuffer;
import quabedex.base.OpenQuestion;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.html.qview.graphical.GraphicalTools;

/**
 * Renders an open question as a text field. The answer is posted as "<question>o"; without a
 * title the page supplies the field and a script fills in the answer.
 */
class OpenQuestionView extends QuestionView {

	public OpenQuestionView(OpenQuestion question, ScreenDefinition definition) {
		// The definition must be an HtmlSurveyState, or the cast fails.
		super(question, (HtmlSurveyState) definition);
	}

	/**
	 * The type of the input element.
	 */
	protected String getInputType() {
		return "text";
	}

	@Override
	protected final void updateValues(EntityMap map, SurveyInterview interview) {
		// A missing field is taken as an empty answer.
		String value = map.firstValue(question.getName() + "o");
		((OpenQuestion) question).setAnswer(value == null ? "" : value);
	}

	@Override
	public final void writeHead(LineBuffer out) {
		// Registers the question with the keyboard only where ki_keyboard is yes. No field codes
		// are passed.
		if (GraphicalTools.isGraphical(context, stateKey)) {
			GraphicalTools.writeScript(out, question.getName(), "openq", null);
		}
	}

	@Override
	protected void writeBody(LineBuffer out, boolean hasMedia, boolean mode, SurveyInterview interview) {
		super.writeTitle(out, context);
		if (withTitle) {
			// The field size comes from the inputsize setting, 20 when unset. Double quotes in the
			// answer become &quot; so that they do not end the value attribute.
			out.addLine("<input type=\"" + getInputType() + "\" name=\"" + question.getName() + "o\" size=\"" + context.getInputSize(stateKey)
					+ "\" value=\"" + ((OpenQuestion) question).getAnswerText().replaceAll("\"", "&quot;") + "\">");
		}
	}

	@Override
	public final void writeScripts(SurveyInterview interview, LineBuffer out) {
		// Without a title the field is the page's own; Gson writes the answer as a script string.
		if (!withTitle) {
			out.addLine("<script type='text/javascript'>");
			out.addLine(wrapTry("document.test." + question.getName() + "o.value=" + new Gson().toJson(((OpenQuestion) question).getAnswerText()) + ";"));
			out.addLine("</script>");
		}
	}
}
