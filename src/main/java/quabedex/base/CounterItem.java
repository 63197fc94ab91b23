package quabedex.base;

import quabedex.base.tokenizer.Token;

/** action to increase counter if condition is true
 *
 */
final class CounterItem implements Action {
	// counter that is increased when the condition holds
	private ProgressCounter counter;
	/**
	 * Condition checked on every execute; it must be prepared with an interview first.
	 */
	private FilterCondition item;
	private int index;
	
	CounterItem(Token[] condition, int match, ProgressCounter parent) {
		counter = parent;
		item = new FilterCondition(condition);
		// Index is the amount added to the counter on a match, not a position.
		index = match;
	}
	
	@Override
	public final void prepare(SurveyInterview interview) {
		item.init(interview);
	}
	
	@Override
	public final void execute() {
		if(item.evaluate())
			counter.addCount(index);
	}
	
	public final int getIndex() {
		return index;
	}
}
