package quabedex.base;

/**
 * A label cell of a grid's header row, marked with kind 7; inactive for texts and spacers.
 */
public final class FlagCell extends TextRow
{
	private boolean active;

	public FlagCell(int column, int row, String text, boolean active)
	{
		super(column, row, text);
		this.active = active;
		// Kind 7 marks header label cells for code that inspects a SwapPair's kind.
		this.kind = 7;
	}

	public final boolean isActive()
	{
		return active;
	}
}
