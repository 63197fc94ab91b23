package quabedex.html.qview;

import java.util.HashMap;

import quabedex.base.CellKey;
import quabedex.base.FlagCell;
import quabedex.base.GraphicalOptions;
import quabedex.base.Grid;
import quabedex.base.LevelItem;
import quabedex.base.LineBuffer;
import quabedex.base.NumberedCell;
import quabedex.base.QuestionMultiGrid;
import quabedex.base.ReversibleCountItem;
import quabedex.base.ReversibleItem;
import quabedex.base.SurveyInterview;
import quabedex.base.SwapPair;
import quabedex.base.TextRow;
import quabedex.html.qview.HTMLTools.CSSClass;

/**
 * Writes a grid question as an html table whose answer cells hold the form inputs: radio buttons
 * named "<question>_<column label>_<row>sg" for a single grid, check boxes "..mg" for a multi
 * grid, each with the answer code as value and the id "bid_<question>_<column label>_<row><sg|mg>_<code>";
 * a checked cell (CellKey.locked) starts checked.
 */
final class GraphicalRenderer {

	/**
	 * @param columnWidth width of the answer columns in pixels (0: not set)
	 * @param columnSpacing width of the answer cells' padding in pixels (0: not set)
	 * @param rowHeight height of the rows in pixels (0: not set)
	 * @param cellSpacing the table's cell spacing
	 * @param colors background colours the rows cycle through (null: none)
	 * @param scripted whether the cells highlight under the mouse and check their input on a click
	 */
	public final void render(LineBuffer out, Grid grid, int columnWidth, int columnSpacing, int rowHeight, int cellSpacing,
			LineBuffer colors, boolean scripted, GraphicalOptions options, SurveyInterview interview) {
		final String name = grid.getName();
		// A null or unknown question counts as a single grid, since instanceof is false for null.
		// The input type is derived from the suffix, so the two always agree.
		final String suffix = interview.getQuestion(name) instanceof QuestionMultiGrid ? "mg" : "sg";
		final String type = suffix.equals("mg") ? "checkbox" : "radio";
		// The scroll div is closed further down under the same test, so both tests must stay
		// alike.
		if (options.scrollWidth > 0) {
			out.addLine("<div style=\"overflow-x:auto; width:" + options.scrollWidth + "px\">");
		}
		// tableWidth is a percentage: 80 gives width="80%".
		String width = options.tableWidth > 0 ? " width=\"" + options.tableWidth + "%\"" : "";
		out.addLine("<table class=\"" + QuestionnaireView.cssClassesToString(CSSClass.QTABLE) + "\"" + width + " cellspacing=\"" + cellSpacing + "\">");
		// Explicit column widths take precedence over labelWidth, which is then ignored. The
		// rewind makes the widths start at the first value even if the buffer was read before.
		if (options.columnWidths != null) {
			options.columnWidths.rewind();
			out.addLine("<colgroup>");
			while (options.columnWidths.hasNext()) {
				out.addLine("<col width=\"" + options.columnWidths.nextLine() + "\">");
			}
			out.addLine("</colgroup>");
		} else if (options.labelWidth > 0) {
			out.addLine("<colgroup><col width=\"" + options.labelWidth + "\"></colgroup>");
		}
		// The colours are rewound once per table, so every grid starts at the first colour.
		if (colors != null) {
			colors.rewind();
		}
		// Both loops run up to and including getHeight() and getWidth(). With two colours "a" and
		// "b", five rows get a, b, a, b, a.
		for (int y = 0; y <= grid.getHeight(); y++) {
			String color = "";
			if (colors != null) {
				// The colours are cycled, one per table row.
				if (!colors.hasNext()) {
					colors.rewind();
				}
				color = colors.nextLine();
			}
			String height = rowHeight > 0 ? " height=\"" + rowHeight + "\"" : "";
			out.addLine("<tr" + (color.length() > 0 ? " bgcolor=\"" + color + "\"" : "") + height + ">");
			for (int x = 0; x <= grid.getWidth(); x++) {
				SwapPair cell = grid.getCell(x, y);
				// Cell kinds not listed below write no td at all, so such a row has fewer cells.
				if (cell.kind == 5) {
					out.addLine("  " + inputCell((CellKey) cell, name, suffix, type, columnWidth, columnSpacing, color, scripted, options));
				} else if (cell.kind == 1) {
					LevelItem item = (LevelItem) cell;
					out.addLine("  " + QuestionnaireView.cell(null, null, 1, item.getLevel(), item.getText(), CSSClass.QANCHORTEXT));
				} else if (cell.kind == 3) {
					ReversibleCountItem header = (ReversibleCountItem) cell;
					out.addLine("  " + QuestionnaireView.buildCell(null, null, header.counter, header.init, header.getText(), options.headStyle,
							options.headClass, CSSClass.QGRIDHEADER));
				} else if (cell.kind == 11) {
					ReversibleItem footer = (ReversibleItem) cell;
					out.addLine("  " + QuestionnaireView.cell(null, null, footer.val, footer.sus, footer.getText(), CSSClass.QGRIDFOOTER));
				} else if (cell.kind == 6) {
					NumberedCell item = (NumberedCell) cell;
					String text = item.getText();
					if (item.getLabel() != null) {
						text = text.concat(" " + QuestionnaireView.inputField(interview, item.getLabel(), options.fieldSize));
					}
					out.addLine("  " + QuestionnaireView.cell(null, null, 1, 1, text, item.isOptional() ? CSSClass.QRIGHTITEMTEXTCELL : CSSClass.QITEMTEXTCELL));
				} else if (cell.kind == 7) {
					out.addLine("  " + QuestionnaireView.cell(null, null, 1, 1, ((FlagCell) cell).getText(), CSSClass.QLABELTEXTCELL));
				} else if (cell.kind == 8) {
					out.addLine("  " + QuestionnaireView.cell(null, null, 1, 1, "&nbsp;", CSSClass.QGRIDSPACING));
				} else if (cell.kind == 9) {
					out.addLine("  <td>" + ((TextRow) cell).getText() + "</td>");
				} else if (cell.kind == 2) {
					out.addLine("  <td>&nbsp;</td>");
				}
			}
			// The row is closed even when it wrote no cells.
			out.addLine("</tr>");
		}
		out.addLine("</table>");
		if (options.scrollWidth > 0) {
			out.addLine("</div>");
		}
	}

	private static String inputCell(CellKey key, String name, String suffix, String type, int columnWidth, int columnSpacing, String color,
			boolean scripted, GraphicalOptions options) {
		// Example: question "q1", group "a", sub 2 in a single grid gives the name "q1_a_2sg".
		// Index 3 then gives the id "bid_q1_a_2sg_3".
		String field = name + "_" + key.group + "_" + key.sub + suffix;
		String id = "bid_" + field + "_" + key.index;
		// As in the checkbox view, the input calls the check function too, so a click on the box
		// itself (toggled by the browser, then by the input and the cell) ends up toggled once.
		String onClick = scripted ? " onClick=\"" + options.checkFunction + "('" + id + "')\"" : "";
		String input = "<input type=\"" + type + "\" name=\"" + field + "\" value=\"" + key.index + "\" id=\"" + id + "\"" + onClick
				+ (key.locked ? " checked" : "") + ">";
		HashMap<String, String> attributes = new HashMap<String, String>();
		// The cell's id is "c" plus the input's id. The mouse handlers below address the cell by
		// it.
		attributes.put("id", "c" + id);
		attributes.put("align", "center");
		if (columnWidth > 0) {
			attributes.put("width", String.valueOf(columnWidth));
		}
		// The padding is appended after the configured cell style.
		String style = options.cellStyle == null ? "" : options.cellStyle;
		if (columnSpacing > 0) {
			style += "padding-left:" + columnSpacing + "px; padding-right:" + columnSpacing + "px;";
		}
		if (style.length() > 0) {
			attributes.put("style", style);
		}
		if (scripted) {
			// The cell takes the highlight colour under the mouse and its own colour back after;
			// a click checks the input and runs the question's note script.
			String back = options.altText != null && options.altText.length() > 0 ? options.altText : color;
			String note = options.note != null ? "; " + options.note : "";
			attributes.put("onMouseOver", options.setColorFunction + "('c" + id + "', '" + options.titleText + "')");
			attributes.put("onMouseOut", options.setColorFunction + "('c" + id + "', '" + back + "')");
			attributes.put("onClick", options.checkFunction + "('" + id + "')" + note);
		}
		// A cell of a row left unanswered also gets the grid error class.
		if (key.selected) {
			// The error class is added on top of the two usual classes, not instead of them.
			return QuestionnaireView.cellWithAttributes(attributes, input, options.cellClass, CSSClass.QBUTTONCELL, CSSClass.QGRIDERRORCELL);
		}
		return QuestionnaireView.cellWithAttributes(attributes, input, options.cellClass, CSSClass.QBUTTONCELL);
	}
}
