/*
 * Sends an email on execute. prepare resolves the result compute as a ProxyVariable, builds and
 * prepares DynamicText expressions for recipient, subject and body, and looks up the named
 * mailbox. execute evaluates the three texts, sends them, and stores 1 on success or 0 on failure
 * in the compute. prepare must run first.
 */
package quabedex.base;

final class SendMailCommand implements Action {

	
	private String mailboxName;
	private String computeName;
	private String toText;
	private String subjectText;
	private String bodyText;
	
	
	private Mailer mailbox;
	private SurveyInterview context;
	private ProxyVariable resultCompute;
	private Expression toEval;
	private Expression subjectEval;
	private Expression bodyEval;
	
	SendMailCommand(String mailboxName, String computeName, String toText, 
			String subjectText, String bodyText) {
		
		this.mailboxName = mailboxName;
		this.computeName = computeName;
		this.toText = toText;
		this.subjectText = subjectText;
		this.bodyText = bodyText;
	}
	
	@Override
	public final void execute() {
		
		// mailbox is looked up only after the compute resolves as a ProxyVariable. A missing
		// compute or an unknown mailbox therefore both leave it null, and execute then does
		// nothing.
		if(mailbox != null){
			double result = 0;
			if(mailbox.send(toEval.toString(), subjectEval.toString(), bodyEval.toString())){
				result = 1d;
			}
			resultCompute.setValue(new Value(result));
		}
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.context = context;
		
		QuestionVariable computeEntity;
		if((computeEntity = this.context.getVariable(computeName)) != null &&
		   computeEntity instanceof ProxyVariable){
			
			resultCompute = (ProxyVariable)computeEntity;
			toEval = new DynamicText(null, toText, this.context);
			subjectEval = new DynamicText(null, subjectText, this.context);
			bodyEval = new DynamicText(null, bodyText, this.context);
			
			toEval.prepare(this.context);
			subjectEval.prepare(this.context);
			bodyEval.prepare(this.context);
			
			mailbox = this.context.getMailbox(mailboxName);
			
			if(mailbox == null){
				this.context.getLogger().error(String.format("SendMail: Unknown Mailbox %s", mailboxName));
				
			}
			
		}else {
				this.context.getLogger().error(String.format("SendMail: Missing Compute %s", computeName));
		}
	}

}
