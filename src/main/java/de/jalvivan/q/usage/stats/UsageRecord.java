/*
 * Runs as a background thread that, while the handler reports running, wakes hourly and uploads
 * the company's usage once the day of the year changes. It records its start and stop through
 * access.deleteEntry.
 */
package de.jalvivan.q.usage.stats;

import de.jalvivan.q.usage.model.Company;

import java.util.Calendar;

import javax.persistence.Entity;

import quabedex.base.RessourceAccess;
import quabedex.html.server.SurveyRequestHandler3;

@Entity
public final class UsageRecord extends Thread {
	private Company company;
	private RessourceAccess access;
	private SurveyRequestHandler3 handler;

	public UsageRecord(SurveyRequestHandler3 ha, Company co, RessourceAccess ra) {
		handler = ha;
		access = ra;
		company = co;
	}
	
	private synchronized void sendUsage() {
		company.uploadUsage(SurveyRequestHandler3.getUsageServerUrl(), access);
	}
	
	@Override
	public final void run() {
		access.deleteEntry("Starting UsageSender");
		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		while (handler.isRunning()) {
			try {
				Thread.sleep(3600000); // Ueberprüfung jede Stunde 
			} catch (InterruptedException e) {
			}		
			int actDay;
			// Testing with != also catches the wrap from the year's last day to 1. Started on day
			// 100, the first hourly check after midnight sees 101 and sends.
			if ((actDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) != day) {
				day = actDay;
				sendUsage();
			}
		}
		access.deleteEntry("Usage sender stopped");
	}
}
