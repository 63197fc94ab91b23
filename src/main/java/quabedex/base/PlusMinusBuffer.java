package quabedex.base;

/**
 * Two line buffers filled by an export: the data records (plus) and the open answers (minus).
 */
public final class PlusMinusBuffer {
	/**
	 * Both buffers start empty and are reached as public fields.
	 */
	public LineBuffer plusLines = new LineBuffer();
	public LineBuffer minusLines = new LineBuffer();
}
