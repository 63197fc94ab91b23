/*
 * Report block that holds nested blocks; they are added through the live children list.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

public class JBlock extends JAbstractBlock {
	private List<JAbstractBlock> children = new LinkedList<>();

	public final List<JAbstractBlock> getChildren() {
		return children;
	}
}
