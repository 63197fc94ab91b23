package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Server of a company, identified by its URL, holding the surveys whose cases were counted there.
 */
@Entity
public class QServer implements Serializable {
	private static final long serialVersionUID = 4830255816304951527L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String url;

	@ManyToOne
	private Company company;
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "server")
	private List<Survey> surveys;

	public QServer() {
		this("");
	}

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
		for (Survey s: surveys)
			cnt += s.getCases().size();
		return cnt;
	}
}
