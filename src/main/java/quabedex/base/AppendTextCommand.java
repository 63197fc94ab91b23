/*
 * Appends dynamic text to a variable's current text. prepare resolves a three-token command into a
 * target variable and a prepared DynamicText; execute evaluates that text and stores the
 * variable's old text followed by it. prepare must run before execute.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AppendTextCommand implements Action {

	        private Token[] tokens;	
	        private Variable variable;
	        private Expression text;

	        /**
	         * creates an AppendTextCommand.
	         *
	         * @param tokens tokenized command
	         */
	        AppendTextCommand(Token [] tokens) {
	            this.tokens = tokens;
	        }

	        @Override
	        public final void prepare(SurveyInterview sin) {

	            // Only three tokens with a type-7 token in the middle are accepted. Any other
	            // shape, or an unknown variable name, leaves a field null, and a warning is logged
	            // if the logger is enabled.
	            if(tokens.length == 3 &&
	                tokens[1].getType() == 7) {
	                variable = sin.getVariable(tokens[0].getText());
	               text = new DynamicText("", tokens[2].getText(), sin);
	               text.prepare(sin);	                

	            }
	            
	            if(sin.getLogger().isEnabled()  &&
	               (variable == null || text == null)) {
	                sin.getLogger().warning("invalid appendText Command " +
	                    Token.join(tokens));
	            }
	        }

	        @Override
	        public final void execute() {
	            // This needs a successful prepare; otherwise the command does nothing.
	            if(variable == null || text == null) {
	                return;
	            }
	            String current = variable.getText();
	            String newText = text.toString();
	            
	            String value = current + newText;
	            
	            variable.setValue(value);
	        }
	    }
