package quabedex.base;

/**
 * Options of the grid table renderer: the highlight and normal cell colours, the script functions
 * bound to the cells, the width of the label column and the css classes and styles of cells and
 * header cells.
 */
public class GraphicalOptions extends RenderSettings {

	/**
	 * Public mutable fields: strings not set stay null and widths not set stay 0.
	 */
	public String titleText;

	public String altText;

	public String setColorFunction;

	public String checkFunction;

	public String checkAllFunction;

	public int labelWidth;

	public int tableWidth;

	public int scrollWidth;

	public LineBuffer columnWidths;

	public String cellClass;

	public String headClass;

	public String cellStyle;

	public String headStyle;
}
