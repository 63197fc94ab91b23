package quabedex.html.server;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.html.qview.QuestionnaireView;

/**
 * set of objects currently held by user.
 * the list is cleaned by expiration clock, provided by caller
 */
public final class QViewRegistry
{
	private LinkedList<QuestionnaireView> entries;
	/**
	 * totalAdded counts every registration ever made. activeCount drops only when unregister
	 * really removed an entry.
	 */
	private int totalAdded;
	private int activeCount;
	
	/**
	 * constructor, empty.
	 */
	public QViewRegistry()
	{
		this.entries = new LinkedList<QuestionnaireView>();
		totalAdded = 0;
		activeCount = 0;
	}
	
	/**
	 * register a new questionnaire view at the server.
	 * 
	 * @param entry view to add
	 * @param userName the username
	 */
	public final synchronized void register(QuestionnaireView entry, final String userName)
	{
		entries.add(entry);
		entry.startSession(userName);
		totalAdded++;
		activeCount++;
	}
	
	public final synchronized QuestionnaireView findAndRename(String survey, String profileName, String runName)
	{
		QuestionnaireView result = null;
		for (QuestionnaireView view : this.entries)
		{
			// Only the first match is returned. Here profileName is compared with the case id,
			// while renameMatching compares it with the respondent id.
			if (profileName.equals(view.getCaseId()) && survey.equals(view.getSurveyName()))
			{
				// A null or empty runName leaves the session as it is.
				if (!CapiActionHandler.isNullOrEmpty(runName))
				{
					// rename name of questionnaire view
					view.startSession(runName);
				}
				
				result = view;
				break;
			}
		}
		
		return result;
	}
	
	public final synchronized LinkedList<QuestionnaireView> getAll()
	{
		// Returns a copy so callers can iterate without holding the lock; the views themselves are
		// shared.
		LinkedList<QuestionnaireView> result = new LinkedList<QuestionnaireView>();
		for (QuestionnaireView view : this.entries)
		{
			result.add(view);
		}

		return result;
	}
	
	public final synchronized Set<String> getNames()
	{
		// A set, so duplicate respondent ids appear once.
		Set<String> result = new HashSet<String>();
		for (QuestionnaireView view : entries)
		{
			result.add(view.getRespId());
		}
		
		return result;
	}
	
	public final synchronized LinkedList<QuestionnaireView> renameMatching(String survey, String profileName, String sessionName)
	{
		LinkedList<QuestionnaireView> result = new LinkedList<QuestionnaireView>();
		
		for (QuestionnaireView view : entries)
		{
			if (survey.equals(view.getSurveyName()) && profileName.equals(view.getRespId()))
			{
				// rename by new session
				view.startSession(sessionName);
				result.add(view);
			}
		}
		
		return result;
	}
	
	public final synchronized LinkedList<QuestionnaireView> getBySurvey(String key)
	{
		LinkedList<QuestionnaireView> result = new LinkedList<QuestionnaireView>();
		for (QuestionnaireView qv : entries)
		{
			if (key.equals(qv.getSurveyName()))
			{
				result.add(qv);
			}
		}
		
		return result;
	}
	
	/**
	 * remove a questionnaire view object - call this after completion.
	 * 
	 * @param view object to remove
	 */
	public final synchronized void unregister(QuestionnaireView view)
	{
		if (entries.remove(view))
			activeCount--;
	}
	
	public final synchronized LinkedList<QuestionnaireView> removeExpired(int timeoutSeconds)
	{
		LinkedList<QuestionnaireView> result = new LinkedList<QuestionnaireView>();
		
		// Example: 1800 s gives 1800000 ms; a view is expired only when it is strictly older than
		// that.
		long sessionspan = timeoutSeconds * 1000;
		long now = System.currentTimeMillis();
		for (QuestionnaireView view : entries)
		{
			if (now - view.getStartTime() > sessionspan)
			{
				result.add(view);
			}
		}
		
		// remove timed out views from list
		for (QuestionnaireView view : result)
		{
			// Removal happens after the scan so the list isn't changed while it is being iterated.
			// unregister takes the same monitor again, which Java allows.
			unregister(view);
		}
		
		return result;
	}

	public synchronized int getTotalAdded()
	{
		return this.totalAdded;
	}
	
	public int getActiveCount()
	{
		return this.activeCount;
	}
}
