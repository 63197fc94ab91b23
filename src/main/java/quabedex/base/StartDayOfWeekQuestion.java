/*
 * A date variable whose today value is the current weekday. It generates script lines declaring a
 * SingleQ with weekday labels.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Question variable for the start day of week <br>
 * 
 */

final class StartDayOfWeekQuestion extends DateVariable2 {

	StartDayOfWeekQuestion(String name,boolean sys,SurveyInterview survey) {
		super(name,false,survey);
	}

	@Override
	protected final void setToday() {
		dateValue=new TimeStamp().getWeekday();
	}
		
	@Override
	public final LineBuffer collectNames(NameTree substitutions) {
		LineBuffer lb=new LineBuffer();
		// With no substitution under this name, an empty buffer is returned.
		NamedValue namedVal=(NamedValue)substitutions.get(name);
		if (namedVal==null)
			return lb;
		Object x=namedVal.getValue();
		// Vorbereitungsbefehl Singleq
		Token[] tokens=(Token[])x;
		String var=tokens[1].getText();
		
		int y=ComputeParser.parseIntOrZero(tokens[2].getText());
		lb.addLine("SingleQ "+getFullName()+" = "+var+" "+y+";");
		lb.addLine("text=\"Start Day Of Week\";");
		lb.addLine("title=\"Start Day Of Week\";");
		lb.addLine("labels=");
		lb.addLine("1 \"Sunday\"");
		lb.addLine("2 \"Monday\"");
		lb.addLine("3 \"Tuesday\"");
		lb.addLine("4 \"Wednesday\"");
		lb.addLine("5 \"Thursday\"");
		lb.addLine("6 \"Friday\"");
		lb.addLine("7 \"Saturday\"");
		lb.addLine(";");
		return lb;
	}

	

}
