package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Layout of a grid question: a table of cells addressed by column and row, and the answer cells
 * grouped by row label and label group.
 */
public final class Grid
{
	private String name;

	/** cells by column and row */
	private SwapPair[][] cells;

	/** largest column and row index */
	private int width, height;

	/** answer cells, one list per row label and label group */
	private List<List<CellKey>> rows;

	private List<CellKey> currentRow;

	public Grid(String name)
	{
		this.name = name;
		rows = new LinkedList<List<CellKey>>();
		// The table is empty until setSize, so getCell before that throws.
		cells = new SwapPair[0][0];
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * start a new list of answer cells
	 */
	public final void newRow()
	{
		currentRow = new LinkedList<CellKey>();
		rows.add(currentRow);
	}

	public final void addCell(CellKey cell)
	{
		// A cell added before any newRow opens the first row itself.
		if (currentRow == null)
			newRow();
		currentRow.add(cell);
	}

	public final List<List<CellKey>> getRows()
	{
		return rows;
	}

	/**
	 * @param maxX largest column index
	 * @param maxY largest row index
	 */
	public final void setSize(int maxX, int maxY)
	{
		width = maxX;
		height = maxY;
		// Bounds are inclusive, so setSize(3, 2) gives 4 columns by 3 rows. Cells placed earlier
		// are discarded.
		cells = new SwapPair[maxX + 1][maxY + 1];
	}

	/**
	 * place a cell at its column (target) and row (donor); kind 10 entries mark rows and columns
	 * and are not cells
	 */
	public final void setCell(SwapPair cell)
	{
		if (cell.kind == 10)
			return;
		// Out-of-range cells are dropped without notice; target is the column and donor the row.
		if (cell.target < 0 || cell.target > width || cell.donor < 0 || cell.donor > height)
			return;
		cells[cell.target][cell.donor] = cell;
	}

	/**
	 * fill the free places with empty cells
	 */
	public final void fillEmpty()
	{
		for (int x = 0; x <= width; x++)
			for (int y = 0; y <= height; y++)
				if (cells[x][y] == null)
					cells[x][y] = new SwapPair(x, y);
	}

	/**
	 * swap columns and rows
	 */
	public final void transpose()
	{
		// Swapped dimensions turn a 4x3 table into 3x4. Each cell also swaps its own coordinates,
		// and empty places stay null.
		SwapPair[][] swapped = new SwapPair[height + 1][width + 1];
		for (int x = 0; x <= width; x++)
			for (int y = 0; y <= height; y++)
			{
				SwapPair cell = cells[x][y];
				if (cell != null)
					cell.swap();
				swapped[y][x] = cell;
			}
		cells = swapped;
		int w = width;
		width = height;
		height = w;
	}

	public final SwapPair getCell(int x, int y)
	{
		return cells[x][y];
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}
}
