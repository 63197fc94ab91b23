/*
 * Parses an add command of the form add(array, value) during prepare and, on execute, stores the
 * value in the first empty slot of the array. prepare must run first. execute does nothing unless
 * both an array and a value were found.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AddActionCommand implements Action {

    // Command = add(<array_var>, value)

    AddActionCommand(Token[] cmd) {
        this.args = cmd;
    }

    @Override
    public void prepare(SurveyInterview target) {
        Logger log = target.getLogger();
        int p = -1;
        // The first token of type 7 is the separator between the array expression and the value
        // expression.
        for (int i = 0; i < this.args.length; i++)
            if (this.args[i].getType() == 7) {
                p = i;
                break;
            }
        // At least one token must come before the separator and at least one after it.
        if (p > 0 && p < this.args.length - 1) {
            // Only one or two tokens are accepted before the separator. With three or more, array
            // stays null, so execute does nothing even though the value is still parsed below.
            int varStart = p == 1 ? 1 : p == 2 ? 2 : -1;
            if (varStart != -1) {
                Token[] ct = Token.head(this.args, p);
                this.result = ComputeParser.parseCompute(ct, target);
                // If the array expression does not yield a QArray, both result and array stay null
                // and execute skips.
                if (!(this.result instanceof QArray)) {
                    if (log.isEnabled())
                        log.error(String.format("AddAction: %s is not an array (%s)", Token.join(ct), Token.join(this.args)));
                    this.result = null;

                } else {
                    this.array = (QArray) this.result;
                }

            }
            Token[] vt = Token.subArrayAfter(this.args, p);
            this.value = ComputeParser.parseCompute(vt, target);
            this.value.prepare();
            return;
        }
        log.error(String.format("invalid add command (%s)", Token.join(this.args)));
    }

    @Override
    public void execute() {
        if (this.array == null || this.value == null)
            return;
        this.array.fillFirstEmpty(this.value.getValue());
    }

    private Variable result;
    private QArray array;
    private Variable value;
    private Token[] args;
}
