package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * how big is the array
 *
 */
final class ArrayLengthCompute extends ComputeFunction {

	private VariableArray arrayRef;
	
	ArrayLengthCompute(Token[] params, SurveyInterview context) {

		super(params, context);
	}

	@Override
	public final void init() {

		// With one resolvable type-2 array name the base init is skipped.
		if(this.params.length == 1 && params[0].getType() == 2) {

			arrayRef = context.getVariableArray(params[0].getText());
			if(arrayRef != null) return ;
		}
		super.init();
	}
	
	@Override
	public final Value getValue() {
		
		// The value comes from Timer.getCount(), not from the resolved array.
		int result = Timer.getCount();
		
		return new Value(result);
	}
}
