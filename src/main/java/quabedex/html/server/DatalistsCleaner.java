package quabedex.html.server;

/**
 * clean up old expired lists by a separate thread.
 *
 */

final class DatalistsCleaner extends Thread 
{
	private Datalists lists;
	
	/**
	 * 
	 * @param datalists container whose expired lists are removed
	 */
	DatalistsCleaner(Datalists datalists)
	{
		this.lists = datalists;
	}

	/**
	 * run as a background worker and remove obsolete lists
	 */
	@Override
	public final void run()
	{
		// Loops forever; an interrupt only cuts the current sleep short.
		while (true)
		{
			try
			{
				// Every 600000 ms (10 min). With the one-hour expiry, a list goes 60 to 70 minutes
				// after its last access.
				this.sleep(600000);
			} 
			catch (InterruptedException ex)
			{
			}
			
			lists.removeExpired();
		}

	}

}
