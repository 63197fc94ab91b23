package quabedex.html.qview.graphical;

import quabedex.base.NumQuestion;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.html.qview.NumericQuestionView;

/**
 * The numeric view selected by the html setting numq = sliderq: the fields of the numeric view,
 * which the page's scripts turn into sliders.
 */
public final class HTMLSliderQ extends NumericQuestionView {

	public HTMLSliderQ(NumQuestion question, ScreenDefinition definition, SurveyInterview interview) {
		// All rendering comes from NumericQuestionView; this class only gives the sliderq setting
		// a type of its own.
		super(question, definition);
	}
}
