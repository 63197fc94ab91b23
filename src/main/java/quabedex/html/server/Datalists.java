package quabedex.html.server;

import java.util.LinkedList;

/**
 * this is one container for all named lists that are currently held in memory.
 *
 */
public class Datalists extends java.util.LinkedList<Datalist>
{
	
	private static final long serialVersionUID = -5086033265494120804L;
	
	/**
	 * constructor starts a background worker thread
	 * that removes timed out lists
	 */
	public Datalists()
	{
		// Every instance starts its own cleaner thread, and that thread loops forever.
		new DatalistsCleaner(this).start();
	}
	
	/**
	 * search for a named list by comparing with survey and list names.
	 * @param survey survey name of list
	 * @param name name of list
	 * @return instance of list or null if not found
	 */
	public synchronized final Datalist getList(String survey, String name)
	{
		// Any exception during the lookup dumps the lists held in memory and then returns null,
		// the same as not found.
		try
		{
			for (Datalist list : this)
			{
				if (list.getName().equals(name) && list.getSurvey().equals(survey))
				{
					// extend the life of the list by its access
					list.touch();
					return list;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("Unexpected Exception in Datalists.getList().");
			System.out.println("Requested: " + survey + " | " + name);
			System.out.println("Current lists in memory:");
			for (int i=0; i<size(); i++)
			{
				Datalist dl = get(i);
				if (dl == null)
					System.out.println("  null");
				else
					System.out.println("  " + dl.getSurvey() + " | " + dl.getName());
			}
			ex.printStackTrace();
		}
		
		// list not found
		return null;
	}
	
	/**
	 * this is called from a background worker thread to remove obsolete lists.
	 */
	public synchronized final void removeExpired()
	{
		// Collect first and remove afterwards, because removing inside the for-each would fail the
		// iteration.
		java.util.List<Datalist> removeList = new LinkedList<Datalist>();
		for (Datalist dl : this)
		{
			if (dl.isExpired())
				removeList.add(dl);
		}
		
		for (Datalist dl : removeList)
			remove(dl);
	}

	/**
	 * add a new named list to this container
	 * synchronized to avoid concurrent calls
	 * @param list list to add
	 * @return result of super.add(o) operation
	 */
	public synchronized final boolean addList(Datalist list)
	{
		// Calls super.add directly, because the overridden add() delegates here and would recurse.
		return super.add(list);
	}

	/**
	 * use addList() instead
	 */
	@Override
	public boolean add(Datalist o) 
	{
		// Routed through addList so every add holds the container lock.
		return addList(o);
	}

}
