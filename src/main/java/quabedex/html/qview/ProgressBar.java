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
 * The column container of a screen: its parts one below the other (a screen's layout and column(...)).
 */
public final class ProgressBar extends BlockContainer {

	public ProgressBar(Screen2 screen, Token[] tokens, Map<String, AbstractQuestion2> questions, ScreenDefinition definition,
			Logger logger, ElementList elements) {
		// Passes CONTAINER.column and otherwise leaves everything to BlockContainer.
		super(screen, tokens, questions, definition, logger, elements, CONTAINER.column);
	}
}
