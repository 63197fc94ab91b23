package quabedex.html.qview;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.AbstractQuestion2;
import quabedex.base.Counter;
import quabedex.base.EntityMap;
import quabedex.base.Expression;
import quabedex.base.LabelledText;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.ScreenLayout;
import quabedex.base.ScreenPart;
import quabedex.base.SurveyInterview;
import quabedex.base.enums.CONTAINER;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.CheckResult;
import quabedex.base.tokenizer.Token;

/**
 * A column or row of screen parts (questions and nested rows or columns), read from the screen's
 * layout tokens. Every call goes to the parts in order; the texts of the screen are those of its
 * first part.
 */
public abstract class BlockContainer extends HtmlScreenRenderer {

	private final ScreenLayout layout;

	private final CONTAINER type;

	protected BlockContainer(Screen2 screen, Token[] tokens, Map<String, AbstractQuestion2> questions, ScreenDefinition definition,
			Logger logger, ElementList elements, CONTAINER type) {
		// Any ScreenDefinition that is not an HtmlSurveyState throws ClassCastException here.
		super((HtmlSurveyState) definition);
		this.type = type;
		this.layout = new ScreenLayout(tokens, questions, definition, screen, logger, elements, type);
	}

	public final int getElementCount() {
		return layout.getElements().size();
	}

	/**
	 * Places the first count parts into the layout rows from the given row on, each cell with its
	 * column and row: a column stacks its parts, a row puts them side by side. A container inside a
	 * row (inRow) continues the columns already taken in its rows. Returns the number of rows used.
	 */
	public final int collectRows(Map<Integer, List<LayoutCell>> rows, int row, int count, boolean inRow) {
		boolean horizontal = type == CONTAINER.row;
		// A container inside a row starts after the cells already in its first row; otherwise it
		// starts at column 0.
		int column = inRow && rows.containsKey(row) ? rows.get(row).size() : 0;
		int used = 0;
		int k = 0;
		for (ScreenPart part : layout.getElements()) {
			// count limits only this level; nested containers always place all of their parts.
			if (k >= count) {
				break;
			}
			// A row keeps every part on its first row; a column puts each part below the rows used
			// so far.
			int r = horizontal ? row : row + used;
			int n = 0;
			if (part instanceof BlockContainer) {
				BlockContainer inner = (BlockContainer) part;
				// Once any enclosing container is a row, inRow stays true for every container
				// nested below it.
				n = inner.collectRows(rows, r, inner.getElementCount(), horizontal || inRow);
			} else if (part instanceof QuestionView) {
				List<LayoutCell> cells = rows.get(r);
				if (cells == null) {
					cells = new LinkedList<LayoutCell>();
					rows.put(r, cells);
				}
				// In a row, the column is the cell's position in that row; in a column, every part
				// shares the start column. Parts that are neither questions nor containers take 0
				// rows.
				cells.add(new LayoutCell((QuestionView) part, horizontal ? cells.size() : column, r));
				n = 1;
			}
			// A row holding a question and a two-part column uses max(1, 2) = 2 rows; a column
			// holding the same parts uses 1 + 2 = 3.
			used = horizontal ? Math.max(used, n) : used + n;
			k++;
		}
		return used;
	}

	@Override
	public final void finish() {
		layout.prepareAll();
	}

	@Override
	public final void collectQuestions(List<AbstractQuestion2> questions) {
		layout.collectQuestions(questions);
	}

	@Override
	public final void collectJQuestions(List<JQuestion> questions) {
		layout.collectJson(questions);
	}

	@Override
	public final void collectNames(Set<String> names) {
		layout.collectNames(names);
	}

	@Override
	public final void collectVariables(Map<String, Counter> counters) {
		layout.applyOverrides(counters);
	}

	@Override
	public final void collectItems(LinkedList<LabelledText> items) {
		for (ScreenPart part : layout.getElements()) {
			part.collectItems(items);
		}
	}

	@Override
	public final void reset() {
		layout.resetAll();
	}

	/**
	 * Only active parts are checked.
	 */
	@Override
	public final void fillValues(CheckResult files, int run) {
		layout.applyToElements(files, run);
	}

	@Override
	public final Expression getQuestionText() {
		return layout.getQuestionText();
	}

	@Override
	public final Expression getPreHelpText() {
		return layout.getPreHelp();
	}

	@Override
	public final Expression getPostHelpText() {
		return layout.getPostHelp();
	}

	@Override
	public final Expression getPreInterviewerHelpText() {
		return layout.getPreInterviewerHelp();
	}

	@Override
	public final Expression getPostInterviewerHelpText() {
		return layout.getPostInterviewerHelp();
	}

	@Override
	public final void initialize() {
		layout.finishAll();
	}

	/**
	 * A container is active while one of its parts is.
	 */
	@Override
	public final boolean isActive() {
		// A container with no parts is never active.
		for (ScreenPart part : layout.getElements()) {
			if (part.isActive()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void writeIfPending(SurveyInterview interview, LineBuffer lines) {
		for (ScreenPart part : layout.getElements()) {
			part.writeIfPending(interview, lines);
		}
	}

	/**
	 * A column writes its parts one below the other; a row puts each part into a cell of one table
	 * row.
	 */
	@Override
	public final void render(LineBuffer lines, CheckResult files, boolean mode, SurveyInterview interview) {
		boolean horizontal = type == CONTAINER.row;
		// A row wraps its parts in a one-row table, one cell each; a column writes them without
		// markup.
		if (horizontal) {
			lines.addLine("<table class=\"qrow\"><tr>");
		}
		for (ScreenPart part : layout.getElements()) {
			if (horizontal) {
				lines.addLine("<td valign=\"top\">");
			}
			part.render(lines, files, mode, interview);
			if (horizontal) {
				lines.addLine("</td>");
			}
		}
		if (horizontal) {
			lines.addLine("</tr></table>");
		}
	}

	@Override
	public final void markRendered() {
		for (ScreenPart part : layout.getElements()) {
			part.markRendered();
		}
	}

	@Override
	public final void renderDeferred(SurveyInterview interview, LineBuffer lines) {
		for (ScreenPart part : layout.getElements()) {
			part.renderDeferred(interview, lines);
		}
	}

	@Override
	public final void updateIfChanged(EntityMap map, SurveyInterview interview, boolean force) {
		layout.renderAll(map, interview, force);
	}

	@Override
	public final void reload() {
		layout.updateAll();
	}
}
