package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Server of a company, identified by its URL, holding the surveys whose cases were counted there.
 */
public class QServer implements Serializable {
	private static final long serialVersionUID = 4830255816304951527L;

	private String url;

	private Company company;
	private List<Survey> surveys;

	public QServer(String url) {
		this.url = url;
		surveys = new ArrayList<>();
	}

	public final String getUrl() {
		return url;
	}

	public final void setCompany(Company company) {
		this.company = company;
	}

	public final List<Survey> getSurveys() {
		return surveys;
	}

	/**
	 * Returns the survey of that name, or null if the server has none.
	 */
	public final Survey getSurvey(String name) {
		// Linear scan where the first match wins on duplicate names; a stored survey with a null
		// name throws here.
		for (Survey s: surveys) {
			if (s.getName().equals(name))
				return s;
		}
		return null;
	}

	/**
	 * Number of cases over all surveys of this server.
	 */
	public final int getCount() {
		int cnt = 0;
		// Every listed case counts, whatever the accounting state of its survey.
		for (Survey s: surveys)
			cnt += s.getCases().size();
		return cnt;
	}
}
