package quabedex.base.json.reporting;

/**
 * Report of an interview's structure ("surveycontent"): its main block.
 */
public class JInterview {
	private JBlock mainBlock;

	/**
	 * The whole block tree hangs below this one main block.
	 */
	public final void setMainBlock(JBlock mainBlock) {
		this.mainBlock = mainBlock;
	}
}
