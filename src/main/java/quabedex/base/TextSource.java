package quabedex.base;

/**
 * Line-wise text supplier. A null return marks the end and must stay null on later calls.
 */
public abstract class TextSource
{
	/**
	 * Den nächsten Text lesen
	 * 
	 * @return Text als String oder null bei EOF.
	 */
	public abstract String readText();
}
