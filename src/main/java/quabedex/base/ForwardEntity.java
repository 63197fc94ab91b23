/*
 * Forward target whose two labels are stored as interview text elements and whose availability
 * depends on a filter condition. apply hands the interview to the condition, isActive evaluates
 * it, and the getters return the current label texts and the target index.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class ForwardEntity {
    private Expression hr_label,t_label;
    private FilterCondition channel;
    private int target;
    
    public ForwardEntity(int id,String hr_label,String t_label,Token[] channel,int target,SurveyInterview si){
        // Element names include the id: id 3 gives "ff_hr_3" and "ff_t_3".
        this.hr_label = si.addTextElement("ff_hr_"+id,hr_label);
        this.t_label = si.addTextElement("ff_t_"+id,t_label);
        this.channel = new FilterCondition(channel);
        this.target = target;
    }
    
    public void apply(SurveyInterview si){
        this.channel.init(si);
    }
    
    public boolean isActive(){
        return this.channel.evaluate();
    }    
    
    public String getHrValue(){
        return this.hr_label.toString();
    }

    public String getTValue(){
        return this.t_label.toString();
    }
    
    public int getTargetIndex(){
        return this.target;
    }
}
