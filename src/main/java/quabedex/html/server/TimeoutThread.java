package quabedex.html.server;

import quabedex.base.TextPrinter;

/**
 * this is a (separate) thread class.
 * while the server runs, it waits for the given interval
 * and then lets the survey server check for timeouts.
 */

public final class TimeoutThread extends Thread 
{
	/**
	 * I/O device
	 */
	private TextPrinter pr;
	
	private SurveyRequestHandler3 surveyServer;
	private int intervalSeconds;
	
	
	public TimeoutThread(final SurveyRequestHandler3 surveyServerIn, final int intervalSeconds, final TextPrinter pr)
	{
		this.pr = pr;
		this.surveyServer = surveyServerIn;
		this.intervalSeconds = intervalSeconds;
	}
	
	
	/**
	 * thread main routine
	 */
	@Override
	public final void run()
	{
		while (this.surveyServer.isRunning())
		{
			try
			{
				// wait for the configured interval, then check timeouts
				int sleepInt = intervalSeconds * 1000; 
				this.sleep(sleepInt);
				this.surveyServer.checkTimeouts();
			}
			catch (Exception ex)
			{
				// Any exception, including an interrupted sleep, is printed and the loop
				// continues.
				this.pr.printObject(ex);
			}
		}
		
		System.out.println("Timeout interval stopped.");
		
	}
	
}
