/*
 * Parses and evaluates one assertion: tokens up to the first literal form the condition, the
 * literal is the message, and identifier options after it set exit and attempts. bindContext
 * initialises the condition against an interview before evaluate is called. evaluate writes each
 * failure into a CheckResult, deciding whether the interview exits and with which code.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

public class BaseStatement {
	
	private SurveyInterview context;
	private Expression message;
	private FilterCondition condition;
	private boolean exitOnFail = false;
	private int exitCode;
	private int line;
	private String source;
	/**
	 * Kind 1 marks a warning; any other value is a hard assertion, and each kind is governed by
	 * its own ignore flag.
	 */
	private int kind;
	/**
	 * Integer.MAX_VALUE means unlimited attempts, and evaluate then never decrements it or
	 * overrides the result.
	 */
	private int maxAttempts;
	
	BaseStatement() {
	}
	
	BaseStatement(String qname, String src, SurveyInterview ad,int _line, String _source,int _kind)
	{
		Token[] tm=Token.parse(src);
		parse(qname,tm,ad,1,_source,_kind);
	}	
	BaseStatement(String qname, Token[] tm, SurveyInterview ad,int _line, String _source,int _kind)
	{
		parse(qname,tm,ad,_line,_source,_kind);
	}	
	
	protected final void parse(String qname, Token[] tm, SurveyInterview ad,int _line, String _source, int _kind)
	{
		context=ad;
		Logger log=ad.getLogger();
		
		line=_line;
		source=_source;
		kind=_kind;
		
		boolean logic=true;
		List<Token> tl=new LinkedList<Token>();
		boolean error=false;
		exitCode = 0;
		maxAttempts = Integer.MAX_VALUE;
		for (int n=0;n<tm.length;n++)
		{
			Token t=tm[n];
			if (logic)
			{
				// a literal token holds the error message and ends the condition
				if (t.getType()==3)
				{
					message=ad.addTextElement(qname, t.getText());
					logic=false;
					if (log.isEnabled() && tl.isEmpty()) 
						{
							error=true;
							log.warning("[assert] missing condition before error message");
						}
					else if (log.isEnabled() && tm.length - n - 1 > 4) 
					{
						// More than four tokens after the message cannot be two option and value
						// pairs, so the statement is flagged.
						error=true;
						log.warning("[assert] too many parameters");
					}
				}
				else tl.add(t);
			}
			else
			{
				if (!error)
				{
					// identifier token: an option name followed by its value
					if (t.getType()==2)
					{
						String optname = t.getText().toLowerCase();
						int value = 0;
						// Moves onto the value token, so the loop's own increment steps past it.
						n++;
						if (optname.equals("exit") || optname.equals("attempts")) {
							if (n < tm.length) {
								try {
									value = Integer.parseInt(tm[n].getText());
								} catch (NumberFormatException e) {
									if (log.isEnabled()) { 
										error=true;
										log.warning(String.format("[assert] number belonging to %s invalid (%s)", optname, tm[n].getText()));
									}
								}
								
								// With logging off, a malformed number leaves error unset, so
								// value 0 is applied.
								if (error == true) {
									continue;
								}
								switch (optname) {
								case "exit":
									exitOnFail = true;
									exitCode = value;
									break;
								case "attempts":
									maxAttempts = value;
									break;
								}
							} else {
								if (log.isEnabled())
									log.warning(String.format("[assert] %s missing belonging value", optname));
							}
							
						} else if (log.isEnabled())
							log.warning("[assert] unknown parameter " + optname);
					} else if (log.isEnabled()) {
						log.warning("[assert] unknown parameter " + t.getText());
					}
				}
			}
		}

		Token[] ta = new Token[tl.size()];
		tl.toArray(ta);
		condition=new FilterCondition(ta);
	}
	
	public void bindContext(SurveyInterview inst) {
		if (condition!=null)
			condition.init(inst);
	}
	
	public boolean evaluate(CheckResult result) {
		// Hard assertions skip evaluation under isIgnoreAssert and warnings under
		// isIgnoreNoMissing, both counting as passed.
		if (!isWarning() && context.isIgnoreAssert()) {
			result.enabled=true;
			return true;
		}
		if (isWarning() && context.isIgnoreNoMissing()) {
			result.enabled=true;
			return true;
		}
		
		boolean p=condition.evaluate();
		if (!p)
		{
			result.dirty = exitOnFail;
			result.mode = exitCode;
			result.enabled = false;
			// With attempts 3, the first two failures lower the count to 2 and 1 and clear dirty.
			// The third failure reaches 0: dirty stays set if exit was given, otherwise enabled is
			// set so the check passes. The count lives on the statement and is not reset.
			if (maxAttempts != Integer.MAX_VALUE) {
				if (maxAttempts > 0)
					--maxAttempts;
				if (maxAttempts > 0)
					result.dirty = false;
				else if (!result.dirty)
					result.enabled = true;
			}
			StringBuilder txt=new StringBuilder();
			// When exits on assert are disabled, the screenout code only prefixes the message and
			// dirty and mode are cleared, so no exit follows.
			if (exitOnFail && context.isDisableExitOnAssert()) {
				txt.append("[Screenout ");
				txt.append(exitCode);
				txt.append("] ");
				result.dirty=false;
				result.mode=0;
			}
			if (message != null)
				txt.append(message.toString());
			
			// An entry is added on every failure, even when the attempts rule has marked the
			// result enabled.
			result.entries.add(new MediaEntry(txt.toString(),line,source));
		}
		return p;
	}	
	
	public FilterCondition getCondition() {
		return condition;
	}
	public final int getExitCode() {
		return exitCode;
	}
	
	public final boolean isWarning() {
		return kind==1;
	}	
	public final boolean isExitOnFail() {
		return exitOnFail;
	}
	public final Expression getMessage() {
		return message;
	}
	public final int getKind() {
		return kind;
	}

	public final int getMaxAttempts() {
		return maxAttempts;
	}

	@Override
	public String toString()
	{
		return "Assertion "+condition.getExpression()+" "+message;
	}
}
