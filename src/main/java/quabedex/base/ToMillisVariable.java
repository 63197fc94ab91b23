package quabedex.base;

import java.util.Calendar;

import quabedex.base.tokenizer.Token;

/**
 * tomillis(date) or tomillis(date, time): milliseconds since 1970 of a date yyyymmdd (as the date
 * variables hold it) and a time of day hhmmss.
 */
final class ToMillisVariable extends ComputeFunction
{
	ToMillisVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		Value date = valueOf(0);
		if (!date.isSet())
			return Value.missing();
		long d = (long) date.value;
		long t = 0;
		// Without a time argument the time stays at midnight.
		if (arguments.size() > 1)
		{
			Value time = valueOf(1);
			if (!time.isSet())
				return Value.missing();
			t = (long) time.value;
		}
		Calendar c = Calendar.getInstance();
		// clear() drops the current time, milliseconds included, which set() would otherwise keep.
		c.clear();
		// d/10000 is the year, d/100%100 the month (minus 1, as Calendar months start at 0) and
		// d%100 the day. t splits the same way into hour, minute and second. The JVM's default
		// time zone applies.
		c.set((int) (d / 10000), (int) (d / 100 % 100) - 1, (int) (d % 100), (int) (t / 10000),
				(int) (t / 100 % 100), (int) (t % 100));
		return new Value(c.getTimeInMillis());
	}
}
