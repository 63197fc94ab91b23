/*
 * Reuses the open question view, so the answer still posts and loads as the open field; only the
 * input type becomes password, and with a title the label line comes before the inherited title
 * and field.
 */
package quabedex.html.qview;

import quabedex.base.LineBuffer;
import quabedex.base.OpenTextQuestion;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;

/**
 * Renders a password question: the question's label followed by a password field.
 */
final class OpenTextView extends OpenQuestionView {

	public OpenTextView(OpenTextQuestion question, ScreenDefinition definition) {
		super(question, definition);
	}

	@Override
	protected String getInputType() {
		return "password";
	}

	@Override
	protected void writeBody(LineBuffer out, boolean hasMedia, boolean mode, SurveyInterview interview) {
		String label = ((OpenTextQuestion) question).getText();
		// The label appears only with a title, as without one the page supplies its own field; a
		// null label is skipped.
		if (withTitle && label != null) {
			out.addLine(label);
		}
		super.writeBody(out, hasMedia, mode, interview);
	}
}
