/*
 * Holds one boolean set at construction; the accessors synchronize so other threads see the value
 * the constructor wrote.
 */
package quabedex.base;

public final class SessionStore 
{
	// for multi-threading
	private boolean active;
	
	public SessionStore(boolean active)
	{
		this.setActive(active);
	}
	
	private synchronized final void setActive(boolean active)
	{
		this.active=active;
	}
	
	public synchronized final boolean isActive()
	{
		return this.active;
	}
}
