/*
 * Passes quota reads and writes, keyed by key and name, straight to the RessourceAccess given at
 * construction: counts, match totals and flag updates.
 */
package quabedex.base;

public class ResourceWrapper {
	private RessourceAccess access;
	
	public int getCount(final String key,final String name) {
		return access.countItems(key, name);
	}
	
	public int getTotal(final String key,final String name) {
		return access.countMatches(key, name);
	}
	
	public void setValue(final String key,final String name,final boolean flag) {
		access.setFlag(key,name,flag);
	}
	
	public ResourceWrapper(final RessourceAccess ra) {
		this.access = ra;
	}
	
}
