package quabedex.html.qview;

import quabedex.base.ScreenPart;

/**
 * Base of the html screen parts (question views and layout containers): the html settings and the
 * index of the settings block the part reads (the block in force when its question was parsed).
 */
public abstract class HtmlScreenRenderer extends ScreenPart {

	protected HtmlSurveyState context;

	protected int stateKey;

	public HtmlScreenRenderer(HtmlSurveyState context) {
		this.context = context;
		// The index is taken at construction. The part keeps reading this block even after later
		// html blocks are parsed.
		this.stateKey = context.getCount();
	}
}
