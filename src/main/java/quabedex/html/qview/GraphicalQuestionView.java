/*
 * Renders a single grid question through GraphicalRenderer. The constructor picks an optional skin
 * rule. writeBody gathers column, row and color settings from the context into a GraphicalOptions
 * object and hands it to the renderer, together with the grid built from the question.
 */
package quabedex.html.qview;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.GraphicalOptions;
import quabedex.base.Grid;
import quabedex.base.GridQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.SingleGridQuestion;
import quabedex.base.SurveyInterview;

/** SingleGridQuestion in graphical output */
final class GraphicalQuestionView extends AbstractGridQView
{
	public GraphicalQuestionView(SingleGridQuestion question, ScreenDefinition context, SurveyInterview interview)
	{
		super(question, context);
		String nameSkin;
		// check skin
		if (!(nameSkin=this.context.getSkin(stateKey)).equals("default"))
		{
			// Any skin other than default sets extraRule, which makes render skip writeBody
			// entirely.
			extraRule=CapiActionHandler.createInstance(nameSkin);
		}
		else extraRule=null;
	}

	@Override
	protected final void writeBody(LineBuffer lines, boolean hasMedia, boolean mode, SurveyInterview interview)
	{
		// writeTitle checks the with-title setting itself, so calling it before the return adds
		// nothing when that setting is off.
		super.writeTitle(lines, (HtmlSurveyState) context);
		if (!withTitle) return;
		HtmlSurveyState context=(HtmlSurveyState) this.context;
		int colwidth=context.getColumnWidth(stateKey);
		int colspacing=context.getColumnSpacing(stateKey);
		int rowheight=context.getRowHeight(stateKey);
		int cellspacing=context.getCellSpacing(stateKey);
		LineBuffer colors=context.getColorBuffer(stateKey);
		String textColor=context.getHighlightColor(stateKey);
		String altColor=context.getAltText(stateKey);
		GraphicalOptions options=new GraphicalOptions();
		options.titleText=textColor;
		options.altText=altColor;
		options.setColorFunction=setColorFunctionName;
		options.checkFunction=checkFunctionName;
		options.note=question.getNote();
		options.fieldSize=context.getInputSize(stateKey);
		options.labelWidth=context.getLabelWidth(stateKey);
		// The grid is built in its hash variant when the question has media or when mode is set.
		final boolean hash=(hasMedia||mode);
		final GridQuestion gridq=(GridQuestion) question;
		final Grid grid=gridq.buildTable(hash);
		GraphicalRenderer renderer=new GraphicalRenderer();
		renderer.render(lines, grid, colwidth, colspacing, rowheight, cellspacing, colors, scripted, options, interview);
	}
}
