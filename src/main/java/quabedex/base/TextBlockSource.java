package quabedex.base;

/**
 * A named source of lines, e.g. the order of a block or of a label group.
 */
public interface TextBlockSource extends Named
{
	public LineBuffer buildBlock();
}
