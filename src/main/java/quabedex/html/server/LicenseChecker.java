package quabedex.html.server;

import java.util.Calendar;
import java.util.Locale;

import de.jalvivan.q.capi.CapiActionHandler;

/**
 * a class that executes a license check for the surveyServer license.
 * the check is launched as a thread. this thread lives as long as the server runs.
 * every 10 minutes it tests whether the day differs from the day of the last check;
 * if so, the license is activated again.
 */
public final class LicenseChecker implements Runnable
{

	/** instance to caller. */
	private SurveyRequestHandler3 surveyServer;

	/**
	 * initialize
	 * @param _surveyServer initiating survey server instance
	 */
	public LicenseChecker(final SurveyRequestHandler3 _surveyServer)
	{
		this.surveyServer = _surveyServer;
	}
	
	
	@Override
	public final void run()
	{
		int previousExecutionDay;
		int currentDay;
		Calendar cal;
		
		this.surveyServer.getResourceAccess().deleteEntry("Starting LicenseHandler");
		
		// trace current day
		cal = Calendar.getInstance(Locale.GERMANY);
		// Compared only for inequality, so the change at year end (e.g. 365 to 1) also counts as a
		// new day.
		previousExecutionDay = cal.get(Calendar.DAY_OF_YEAR);
		
		
		while (this.surveyServer.isRunning())
		{
			// sleep time is set to 10 minutes
			try
			{
				// 1000 * 60 * 10 = 600000 ms. A day change is acted on within ten minutes, and a
				// stop is only noticed after the sleep ends.
				Thread.sleep(1000 * 60 * 10);
			}
			catch (InterruptedException ex)
			{
			}
			
			// calculate current day
			cal = Calendar.getInstance(Locale.GERMANY);
			currentDay = cal.get(Calendar.DAY_OF_YEAR);
			
			if (currentDay != previousExecutionDay)
			{
				// check server license in method activateLicense(licensekey, true)
				// this thread stops as soon as the server control clears the running state.
				String licenseKey = this.surveyServer.getLicenseKey();
				
				// Without a license key no activation is done, but the day is still recorded, so
				// nothing is retried until the next day.
				if (!CapiActionHandler.isNullOrEmpty(licenseKey))
				{
					this.surveyServer.activateLicense(licenseKey, true);
				}
				
				previousExecutionDay = currentDay;
			}
		} //end while
		
		this.surveyServer.getResourceAccess().deleteEntry("LicenseHandler stopped");
	}

}
