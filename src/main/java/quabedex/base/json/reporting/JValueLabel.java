/*
 * Reported value label: its numeric code, its text, and whether it is marked open.
 */
package quabedex.base.json.reporting;

public class JValueLabel {
	private int value;
	private String label;
	private boolean open;

	public final void setValue(int value) {
		this.value = value;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setOpen(boolean open) {
		this.open = open;
	}
}
