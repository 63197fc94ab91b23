package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * how big is the array
 *
 */
class ArrayLengthCompute extends ComputeFunction {

	protected VariableArray arrayRef;
	
	ArrayLengthCompute(Token[] params, SurveyInterview context) {

		super(params, context);
	}

	@Override
	public final void prepare() {

		// With one resolvable type-2 array name the base prepare is skipped.
		if(this.params.length == 1 && params[0].getType() == 2) {

			arrayRef = context.getVarArray(params[0].getText());
			if(arrayRef != null) return ;
		}
		super.prepare();
	}
	
	/**
	 * Number of answers: the set values of an array, 1 for an answered single value or text.
	 */
	@Override
	public Value getValue() {
		
		int result = 0;
		if(arrayRef != null) {
			for(QuestionVariable v : arrayRef.getVariables()) {
				if(v.getValue().isSet()) result++;
			}
			return new Value(result);
		}
		Variable v = arguments.isEmpty() ? null : arguments.get(0);
		if(v instanceof IndexedVariable) v = ((IndexedVariable) v).resolve();
		if(v instanceof RenderableItem) {
			result = ((RenderableItem) v).countAnswered();
		} else if(v instanceof StringQuestion || v instanceof TextElement) {
			result = v.getText().length() > 0 ? 1 : 0;
		} else if(v != null && v.getValue().isSet()) {
			result = 1;
		}
		
		return new Value(result);
	}
}
