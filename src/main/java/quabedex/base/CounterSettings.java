/*
 * Holds a counter's optional label and its repeat count, which starts at three.
 */
package quabedex.base;

public final class CounterSettings {

	public CounterSettings() {
		this.repeats = 3;
	}

	public String label = null;

	public int repeats;

}
