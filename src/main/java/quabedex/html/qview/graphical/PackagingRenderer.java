package quabedex.html.qview.graphical;

import quabedex.base.QuestionMulti;
import quabedex.base.ScreenDefinition;

/**
 * The multiple choice view selected by the html setting multiq = packagingq: the image buttons of
 * the graphical multiple choice view.
 */
public final class PackagingRenderer extends MultiChoiceRenderer {

	public PackagingRenderer(QuestionMulti question, ScreenDefinition definition) {
		// All behaviour is MultiChoiceRenderer's; this class only gives the packagingq setting a
		// type of its own.
		super(question, definition);
	}
}
