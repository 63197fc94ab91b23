/*
 * Builds forward entities from a token array, logging and skipping malformed entries, and keeps
 * them in order. apply initialises each entity's condition against the interview, and findActive
 * picks the first entity whose condition holds.
 */
package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class ForwardEntityList {
    private LinkedList<ForwardEntity> list;

    ForwardEntityList(Token[] tokens,SurveyInterview si) {
        this.list = new LinkedList<ForwardEntity>();
        
        for (int i=0;i<tokens.length;i++) {
            boolean ok=false;
            // A valid entry is a type-4 token with exactly four subtokens of types 3, 3, 4 and 2:
            // the two labels, the condition tokens and the target index.
            if (tokens[i].getType()==4) {
                Token[] subtokens = ((TokenList)tokens[i]).toArray();
                if (subtokens.length==4) {
                    if (subtokens[0].getType()==3&&subtokens[1].getType()==3) {
                        if (subtokens[2].getType()==4&&subtokens[3].getType()==2) {
                            String hr_label = subtokens[0].getText();
                            String t_label = subtokens[1].getText();
                            Token[] channel = ((TokenList)subtokens[2]).toArray();
                            int target = ComputeParser.parseIntOrZero(subtokens[3].getText());
                            // The id is the 1-based position in the whole token array, so a
                            // skipped entry still uses up its number.
                            ForwardEntity temp = new ForwardEntity(i+1,hr_label,t_label,channel,target,si);
                            this.list.add(temp);
                            ok=true;
                        }
                    }                    
                }
            }
            if (!ok) {
                if (si.getLogger().isEnabled()) {
                    si.getLogger().warning("invalid forward entity");
                }
            }
        }        
    }
    
    public void apply(SurveyInterview si) {
        for (ForwardEntity fe:list) {
            fe.apply(si);
        }
    }
    
    /**
     * Returns null when the list is empty or no condition holds; earlier entries win over later
     * ones.
     */
    public ForwardEntity findActive() {
        ForwardEntity result=null;
        for (ForwardEntity fe:list) {
            if (fe.isActive()) {
                result = fe;
                break;
            }
        }
        return result;
    }
}
