/*
 * Contract for an object that takes a string value and reports a size.
 */
package quabedex.base;

public interface Labelled 
{
	public void setValue(String value);
	public int getSize();
}
