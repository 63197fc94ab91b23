package quabedex.base;

/**
 * Named counter of the survey statistics: counts hits for a label value; with a list of positions
 * only the hits at one of these positions count.
 */
public final class HitCounter implements Named
{
	private String name;
	private String value;
	private int[] positions;
	private int count;

	public HitCounter(String name, String value, int[] positions)
	{
		this.name=name;
		this.value=value;
		this.positions=positions;
		this.count=0;
	}

	public final void increment()
	{
		count++;
	}

	public final void incrementIfListed(int position)
	{
		// Without positions incrementIfListed never counts, while increment always does.
		if (positions==null) return;
		for (int p:positions)
		{
			// Counts at most once per call, even if the position is listed twice.
			if (p==position)
			{
				count++;
				return;
			}
		}
	}

	public final int getCount()
	{
		return count;
	}

	public final String getValue()
	{
		return value;
	}

	@Override
	public final String getName()
	{
		return name;
	}
}
