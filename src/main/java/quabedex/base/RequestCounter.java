/*
 * Both operations lock the instance, so concurrent increments and decrements don't lose updates.
 */
package quabedex.base;

/**
 * A thread-safe request counter. 
 */
public final class RequestCounter 
{
	private long count;
	
	public RequestCounter()
	{
		this.count=0;
	}
	
	public synchronized final void increment()
	{
		this.count+=1;
	}
	
	public synchronized final void decrement()
	{
		this.count-=1;
	}
}
