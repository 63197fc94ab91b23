/*
 * Action block that runs its commands once for each listed value or for each integer in a listed
 * range. It exposes the current value through a loop variable that it registers with the interview
 * during prepare.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

final class ListLoop extends ActionBlock {
    private ProxyVariable loopvar;
    private List<Variable[]> values;
    private Token[] intTokens;
    
    ListLoop(Token[] head,Token[] tail,SurveyInterview si) {
        super(tail);
        this.intTokens = head;
    }
    
    @Override
    public void prepare(SurveyInterview si) {
        // The first head token names the loop variable; value lines start at the third token, and
        // each line is parsed into one variable array.
        String loopvar_str = this.intTokens[0].getText();
        
        ConstVariable temp = new ConstVariable(new Value(0.0), si);
        this.loopvar = new ProxyVariable(loopvar_str,temp,si);
        
        si.checkVariableName(loopvar_str);
        si.addVariable(this.loopvar);
        
        LineBuffer lb = new LineBuffer();
        for (int i = 2;i<this.intTokens.length;i++) {
            lb.addLine(this.intTokens[i].getText());
        }
        this.values = ComputeParser.parseLines(lb,si);
        
        super.prepare(si);
    }
    
    @Override
    public void execute() {
        // A one-value entry runs the block once; a two-value entry runs it for each integer from
        // the first to the second after int truncation, so [2, 4] gives 2, 3, 4 and [5, 3] gives
        // nothing; entries of other lengths are ignored.
        for (Variable[] list:this.values) {
            if (list.length==1) {
                this.loopvar.setValue(list[0].getValue());
                commands.finish();
            } else if (list.length==2) {
                int min = (int) list[0].getValue().value,max=(int) list[1].getValue().value;
                for (int i = min;i<=max;i++) {
                    
                    this.loopvar.setValue(new Value(i));
                    commands.finish();            
                }
            }
        }            
    }
}
