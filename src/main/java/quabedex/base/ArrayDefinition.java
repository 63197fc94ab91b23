/*
 * Counts how often a value occurs in a named array. The constructor keeps the array name and a
 * count-expression token. prepare resolves the name to a QArray and parses the token into a
 * variable. getValue then asks the array how often that variable's current value occurs, so
 * prepare must run first.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArrayDefinition extends Variable {

	private String name;
	private Token countExpr;
	private QArray array;
	
	private Variable countVar;
	
	ArrayDefinition(Token[] n,SurveyInterview ad) {
		super(ad);
		
		// expects: identifier, opening bracket, count expression
		if (n[0].getType()!=2 || n[1].getType()!=7)
		{
			Logger log=ad.getLogger();
			if (log.isEnabled()) log.warning("invalid array count definition");
			return;
		}
		
		name=n[0].getText();
		countExpr=n[2];
	}
	
	@Override
	public final void prepare() {
		Variable var=context.getVariable(name);
		// An unknown name returns without logging and leaves array null, so getValue yields
		// missing; only a name that is not an array is logged.
		if (var==null) return;
		if (!var.isArray()) {
			Logger log=context.getLogger();
			if (log.isEnabled()) log.warning("invalid array count definition: "+name+" is not an array!");
			return;
		}
		array=(QArray)var;
		Token[] expr=new Token[1]; expr[0]=countExpr;
		countVar=ComputeParser.parseCompute(expr, context);
		if (countVar!=null) countVar.prepare();
	}
	
	@Override
	public final Value getValue() {
		if (array==null || countVar==null) return Value.missing();
		int c=array.countOccurrences(countVar.getValue());
		return new Value(c);
	}
}
