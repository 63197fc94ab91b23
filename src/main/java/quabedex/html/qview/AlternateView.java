/*
 * Row container that lays out a screen's parts side by side.
 */
package quabedex.html.qview;

import java.util.Map;

import quabedex.base.AbstractQuestion2;
import quabedex.base.Logger;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.enums.CONTAINER;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;

/**
 * The row container of a screen: its parts side by side (row(...)).
 */
public final class AlternateView extends BlockContainer {

	/**
	 * The definition must be an HtmlSurveyState, because BlockContainer casts it for its renderer.
	 */
	public AlternateView(Screen2 screen, Token[] tokens, Map<String, AbstractQuestion2> questions, ScreenDefinition definition,
			Logger logger, ElementList elements) {
		// With CONTAINER.row, render puts each part in its own table cell, and collectRows keeps
		// the parts on one row.
		super(screen, tokens, questions, definition, logger, elements, CONTAINER.row);
	}
}
