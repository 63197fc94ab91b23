/*
 * Condition that compares the quotas declared in the script with the quota list the resources hold
 * for the survey. It writes a report into the _quotaerrormsg text element and is true only when
 * both sides name the same quotas. initialize must run before evaluate, because it supplies the
 * context and the target element.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.Map;

final class QuotaConsistencyCheck extends Condition {
  private SurveyInterview context;
  private TextElement quotaErrorMessage;
  
  @Override
  public final void initialize(final SurveyInterview context) {
    this.context=context;
    quotaErrorMessage=(TextElement)this.context.getVariable("_quotaerrormsg");
  }
  
  @Override
  public final boolean evaluate() {
    String result="";
    
    final NameTree validQuotas=new NameTree();
    // Resource quotas are indexed by name so each script quota can be looked up.
    for (final Object q:context.getResources().listAllQuotas(context.getSurveyName())) validQuotas.add((Named) q);
    
    Map<String,QuotaVariable> scriptQuotas=context.getQuotaMap();
    
    for (QuotaVariable q:scriptQuotas.values())
    {
      final Named n=validQuotas.get(q.getName());
      if (n==null) result+="QuotaVar "+q.getName()+" definded in script, but missing in quota list<br>";
    }
    
    // The reverse pass finds quotas listed in the resources but absent from the script; the
    // messages are joined with <br> separators.
    final Iterator iterator=validQuotas.iterator();
    while (iterator.hasNext())
    {
      final QuotaEntity n=(QuotaEntity)iterator.next();
      if (!scriptQuotas.containsKey(n.getName()))
        result+="QuotaVar "+n.getName()+" definded in quota list, but missing script<br>";
    }
    
    boolean isOk=false;
    
    if (result.length()==0)
    {
      isOk=true;
      result="No quota inconsistencies found!";
    }
    
    // The element is updated on success too, with a message that no inconsistencies were found.
    quotaErrorMessage.setText(result);
    
    return isOk;

  }
}
