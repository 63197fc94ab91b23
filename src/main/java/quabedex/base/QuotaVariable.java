package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * variable for quota
 */
public final class QuotaVariable extends QuestionVariable
{
	// translate expression as boolean
	private FilterCondition expression;

	private ResourceWrapper resource;

	// dirty flag
	private boolean dirty;
	private boolean cached;
	// flag passed when the quota is stored (limited)
	private boolean flag;
	private double cachedValue;
	private String quotaKey;

	QuotaVariable(final Token[] tokens,final SurveyInterview context)
	{
		super(tokens[1].getText(), context);
		// optional keyword limited before the name
		boolean limit,temp;
		int index;

		limit = false;
		index = 2;
		// With "limited", the name moves to tokens[2] and the condition starts one token later.
		if( tokens[1].getText().toLowerCase().equals("limited") )
		{
			name = tokens[2].getText();
			index=3;
			limit = true;
		}
		temp = limit;
		Token[] rest = Token.subArrayAfter(tokens,index);

		// The quota key is the survey name current at construction time.
		quotaKey = context.getSurveyName();
		expression = new FilterCondition(rest);
		resource = context.getDataSource();
		cached = false;
		flag = temp;
		format = null;
		dirty = false;
	}

	/**
	 * require reset to reread value
	 */
	@Override
	public final void reset()
	{
		cached=false;
	}

	/**
	 * get the value of this condition variable
	 *
	 * @return
	 */
	@Override
	public final Value getValue()
	{
		// The count is read once and reused until reset() or setValue clears the cache.
		if( !cached )
		{
			cachedValue=0.0;
			if( resource!=null )
			{
				// Without a resource, the value stays 0.
				cachedValue = resource.getCount(quotaKey,name);
			}
			cached = true;
		}
		return new Value(cachedValue);
	}

	/**
	 * get the total count from the resource
	 *
	 */
	@Override
	public final int getUsedCount()
	{
		// Not cached: every call queries the resource again.
		int count=0;
		if( resource!=null )
		{
			count = resource.getTotal(quotaKey,name);
		}
		return count;
	}

	/**
	 * if the condition holds, store this quota with its flag
	 *
	 * @return
	 */
	public final boolean tryIncrement()
	{
		if( expression.evaluate() )
		{
			// Stores the quota only when the condition holds, passing the limited flag.
			if( resource!=null )
			{
				resource.setValue(quotaKey,name,flag);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void init()
	{
		dirty = false;
		expression.init(context);
	}

	/**
	 * prepare report output
	 *
	 * @return
	 */
	@Override
	public final String getText()
	{
		// Prints -1 when nothing is cached yet.
		double temp=-1.0;
		if( cached ) temp = cachedValue;
		return decimalFormat.format(temp);
	}

	@Override
	public final void setValue(final String s)
	{
		double temp = ComputeParser.parseDouble(s);
		// A negative input clears the cache, so the next getValue rereads the resource.
		if( temp<0.0 )
		{
			cached = false;
			cachedValue=0.0;
			return;
		}
		cached = true;
		cachedValue = temp;
	}

	@Override
	public final boolean isRequired()
	{
		return false;
	}

	/**
	 * check if the condition of this quota holds
	 *
	 * @return
	 */
	public final boolean isAvailable()
	{
		return expression.evaluate();
	}

}
