/*
 * Adds nothing to RenderSettings; it is a concrete, final settings type for grid tables.
 */
package quabedex.html.qview.graphical;

import quabedex.base.RenderSettings;

public final class GridSettings extends RenderSettings {
	
}
