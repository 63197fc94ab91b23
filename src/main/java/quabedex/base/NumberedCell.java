package quabedex.base;

/**
 * A row label cell of a grid, marked with kind 6: its text, the name of its open input (or null),
 * its code (or null for a text row) and whether it is the right hand label of a bipolar grid.
 */
public final class NumberedCell extends TextRow
{
	private String label;
	private Integer count;
	private boolean optional;

	public NumberedCell(int column, int row, String text, String label, Integer count, boolean optional)
	{
		super(column, row, text);
		this.label = label;
		this.count = count;
		this.optional = optional;
		// Set after the super call, so kind 6 replaces whatever TextRow's constructor stored.
		this.kind = 6;
	}

	public final String getLabel()
	{
		return label;
	}

	public final boolean isOptional()
	{
		return optional;
	}

	public final boolean hasCount()
	{
		return count != null;
	}

	public final Integer getCount()
	{
		return count;
	}
}
