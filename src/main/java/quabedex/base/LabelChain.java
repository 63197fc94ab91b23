package quabedex.base;

/**
 * One category of a group variable: its code and text, and the next category.
 */
public final class LabelChain
{
	private int value;
	private String text;
	private LabelChain next;

	LabelChain(int value, String text, LabelChain next)
	{
		this.value = value;
		this.text = text;
		this.next = next;
	}

	public final LabelChain getNext()
	{
		return next;
	}

	public final int getValue()
	{
		return value;
	}

	@Override
	public final String toString()
	{
		// Gives only the text, not the code; getValue returns the code.
		return text;
	}
}
