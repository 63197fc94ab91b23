package quabedex.base;

/**
 * An answer cell of a grid, marked with kind 5.
 */
public final class CellKey extends SwapPair
{
	/** digits of the largest code of the cell's group, for zero padding */
	public int width;
	/** code of the row label */
	public int group;
	/** code of the cell's label */
	public int index;
	/** number of the label group (direction), from 1 */
	public int sub;
	/** the label is exclusive */
	public boolean hidden;
	/** the cell is shown as not answered */
	public boolean selected;
	/** the cell is checked */
	public boolean locked;

	public CellKey(int column, int row)
	{
		super(column, row);
		// Kind 5 lets code holding a SwapPair tell answer cells apart.
		this.kind = 5;
	}

	/**
	 * @return String the id of the cell, e.g. "3_1_2" for row label 3, group 1 and code 2
	 */
	public final String getId()
	{
		// The parts are joined with underscores and no zero padding; width is not applied here.
		return group + "_" + sub + "_" + index;
	}
}
