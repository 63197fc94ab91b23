package quabedex.base;

import java.util.TreeMap;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Script command "insertLabels": creates a map with one entry {index ⇒ block} and
 * adds the map to the labels of the question.
 *
 *
 */
final class LabelInserter implements Action {

	private String question;

	private Token[] body;

	private Question questionRef;

	private int index;

	private ElementGroup block;


	public LabelInserter(Token[] tokens) {
		// question name, index and label block
		if (tokens[0].getType() == 2 && tokens[1].getType() == 7
				&& tokens[2].getType() == 2 && tokens[3].getType() == 7
				&& tokens[4].getType() == 5) {
			this.question = tokens[0].getText(); // name of question
			// A non-numeric index becomes 0.
			this.index = ComputeParser.parseIntOrZero(tokens[2].getText());
			this.body = ((TokenList) tokens[4]).toArray();
		}
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.questionRef = (Question) context.getQuestion(this.question);
		// An unknown question is only warned about when logging is on, and execute then does
		// nothing.
		if (context.getLogger().isEnabled() && this.questionRef == null) {
			context.getLogger().warning("insertLabels: " + "unknow question: " + this.question);
		}
		this.block = new ElementGroup(this.question, this.body, this.question, context, null, false);
		this.block.bindLabel(context);
	}

	@Override
	public final void execute() {
		if (this.questionRef == null)
			return;
		TreeMap<Integer, ElementGroup> extendedLabel = new TreeMap<>();
		// The map always has one entry, keyed by the index from the script.
		extendedLabel.put(this.index, this.block);
		this.questionRef.getLabels().insertGroups(extendedLabel, false);
	}

}
