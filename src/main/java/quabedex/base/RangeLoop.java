/*
 * Action block that runs its commands for each integer from a minimum expression to a maximum
 * expression, inclusive. The current value goes through a loop variable registered with the
 * interview at construction.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class RangeLoop extends ActionBlock {
    private ProxyVariable loopvar;
    private String min_str,max_str;
    private Variable min_item,max_item;
    
    RangeLoop(String loopvar_str,String min_str,String max_str,Token[] tokens,SurveyInterview si) {
        super(tokens);
        ConstVariable temp = new ConstVariable(new Value(0.0),si);
        this.loopvar = new ProxyVariable(loopvar_str,temp,si);
        
        si.checkVariableName(loopvar_str);
        si.addVariable(this.loopvar);
        
        this.min_str = min_str;
        this.max_str = max_str;
    }
    
    @Override
    public void prepare(SurveyInterview si) {
        super.prepare(si);
        this.min_item = ComputeParser.parseDefinition(min_str, si);
        this.max_item = ComputeParser.parseDefinition(max_str, si);
    }
    
    @Override
    public void execute() {
        int i = 0;
        
        this.loopvar.setValue(this.min_item.getValue());
        while (true) {
            // Each pass reads the counter back from the loop variable and evaluates the maximum
            // again, both truncated to int. Min 1 and max 3 run the block for 1, 2 and 3; a min
            // above the max runs it zero times.
            i = (int) this.loopvar.getValue().value;
            if (i>(int) this.max_item.getValue().value) {
                break;
            }
            commands.finish();
            
            this.loopvar.setValue(new Value(i+1));
        }
    }
}
