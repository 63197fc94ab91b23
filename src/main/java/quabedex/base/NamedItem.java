package quabedex.base;

/**
 * ThresholdList that also has a name, so it can be stored in a NameTree.
 */
public final class NamedItem extends ThresholdList
	implements Named {
	
	private String name;
		
	/**
	 * constructor
	 * 
	 * @param name
	 *            name of the item
	 */

	public NamedItem(String name, String cfg, int thresh) {
		super(cfg,thresh);
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}
	
}
