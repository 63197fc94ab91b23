/*
 * Builds insertion text from a multi-answer question. The constructor resolves the question named
 * by the first of seven tokens, plus the variable of the same name, and keeps prefix, suffix and
 * separator. getText wraps the label text of each label whose number the variable contains in
 * prefix and suffix, and joins the pieces with the separator.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class MultiQTextInsertCommand extends QuestionVariable {

	private Variable variable;
	private AbstractQuestion2 target;
	private String prefix;
	private String suffix;
	private String  separator;
	
	/**
	 * creates a multiqTextInsert commmand
	 * 
	 * @param tn name of the command
	 * @param tokens tokenized command
	 * @param sin survey interview object
	 */

	public MultiQTextInsertCommand(String tn, Token [] tokens, SurveyInterview sin) {
		super(tn, sin);
		boolean valid = false;
		
		// The tokens must match the type pattern 2,7,3,7,3,7,3. The texts at indices 2, 4 and 6
		// become prefix, suffix and separator.
		if(tokens.length == 7 && 
		   Token.matchesTypes(tokens, 2,7,3,7,3,7,3)) {

			// 1 = qVar 
			target = sin.getQuestion(tokens[0].getText());
			
			if(target != null) {
				String vTest = target.getName();
				Variable var = sin.getVariable(vTest);
				
				if(var != null) {
					valid = true;
					variable = var;
					
					// 3 = prefix
					prefix = tokens[2].getText();
					
					// 5 = suffix
					suffix = tokens[4].getText();
					
					// 7 = separator
					separator = tokens[6].getText();
				}
			}
		}
		
		if(!valid && sin.getLogger().isEnabled()) {
			sin.getLogger().warning("invalid multiQTextInsert: " + name);
		}
		
	}
	
	@Override
	public final String getText() {
		String rc = "";
		
		LineBuffer lBuf = new LineBuffer();
		
		Question qq2 = (Question) target;
		for(ValueLabel label : qq2.getLabels().getLabels()) {
			int number = label.getNumber();
			Value element = new Value(number);
			if(variable.contains(element)){
				lBuf.addLine(label.getLabelText());
			}
		}
		
		String[] collector = lBuf.toArray();
		// Example: with labels "A" and "B" selected, prefix "[", suffix "]" and separator ", ",
		// the result is "[A], [B]". With nothing selected it is "".
		if(collector.length > 0) {		
			for(int i = 0; i < collector.length; i++) {
				rc = rc + prefix + collector[i] + suffix;
				if(i < collector.length - 1) {
					rc = rc + separator;
				}
			}
		}
		return rc;
	}
}
