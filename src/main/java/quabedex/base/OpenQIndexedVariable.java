/*
 * Base for script functions of the form NAME(OPENQ, INDEX) that read one coordinate from an open
 * question whose answer text is a JSON list of coordinates. The constructor resolves the question
 * and turns the one-based index into a zero-based one. getValue parses the answer again on each
 * call, and subclasses choose X or Y through isFirstValue. A failure at any stage makes getValue
 * return -1.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.tokenizer.Token;

abstract class OpenQIndexedVariable extends ArgVariable {
	private OpenQuestion openQ;

	private Integer index;

	OpenQIndexedVariable(final Token[] tokens, final SurveyInterview ri) {
		super(tokens, ri);
		final Logger logger = ri.getLogger();
		final boolean isDebug=logger.isDebug();
		if ((tokens.length == 3) && (tokens[0].getType() == 2)
				&& (tokens[1].getType() == 7)
				&& (tokens[2].getType() == 2)) {
			final String openQName = tokens[0].getText();
			// Only the part before the first dot names the open question.
			String openQVarName = openQName.split("\\.")[0];
			final AbstractQuestion2 var = ri.getQuestion(openQVarName);
			if ((var != null) && (var.getType() == QTYPE.openq)) {
				openQ = (OpenQuestion) var;
			}
			
			if (openQ == null) {
				if (isDebug)
					logger.debug(getFunctionName()
							+ "() unknown OpenQ: " + openQVarName);
				return;
			}

			try {
				index = Integer.parseInt(tokens[2].getText());
			} catch (final NumberFormatException e) {
				index = null;
			}
			// Converts to zero-based: 1 becomes 0, while 0, negatives and non-numbers become null,
			// which makes getValue return -1.
			index = (index != null) ? (index > 0) ? index - 1 : null : null;
			if (isDebug && (index == null))
				logger.debug(getFunctionName()
						+ "() invalid index: " + tokens[2].getText());
		} else {
			if (isDebug)
				logger.debug(getFunctionName()
						+ "(OPENQ, INDEX) bad syntax");
		}
	}

	abstract boolean isFirstValue();

	abstract String getFunctionName();

	/**
	 * Left empty, so the base class's argument preparation does not run; the constructor has
	 * already set everything getValue needs.
	 */
	@Override
	public final void prepare() {
	}

	@Override
	public final Value getValue() {
		if ((openQ == null) || (index == null))
			return new Value(-1.0);

		final String resultValue = openQ.getAnswerText();
		final Gson gson = new Gson();
		List<Coordinates> list = new LinkedList<Coordinates>();
		try {			
			// Malformed JSON or any other parse exception yields -1, as does a null list or an
			// index past its end; INDEX 3 (zero-based 2) on a two-element list gives -1.
			list = (List<Coordinates>) gson.fromJson(
					resultValue, new CoordinatesListType(this).getType());

		} catch (final Exception e) {
			return new Value(-1.0);
		}

		if ((list == null) || (index >= list.size()))
			return new Value(-1.0);

		// The chosen coordinate is converted with intValue before it is wrapped.
		if (isFirstValue())
			return new Value(list.get(index).getX().intValue());
		else
			return new Value(list.get(index).getY().intValue());
	}
}
