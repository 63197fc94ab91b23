package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One counted case of a survey; two cases are equal when their case numbers are equal.
 */
public class QCase implements Serializable {
	private static final long serialVersionUID = 7195542863184079241L;

	private long lfd;
	private boolean completed;
	private Date date;
	/** Duration in minutes. */
	private long duration;
	private String code;
	private int result;

	private Survey survey;

	/**
	 * A new case is dated now and starts not completed, with result 0 and no code or survey.
	 */
	public QCase(long lfd) {
		this.lfd = lfd;
		date = new Date();
	}

	public final void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final void setDuration(long duration) {
		this.duration = duration;
	}

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final int getResult() {
		return result;
	}

	public final void setResult(int result) {
		this.result = result;
	}

	public final void setSurvey(Survey survey) {
		this.survey = survey;
	}

	/**
	 * Two cases with the same number but different surveys count as equal, so List.contains and
	 * remove match by number alone.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QCase))
			return false;
		// Equality is by case number only.
		return lfd == ((QCase) obj).lfd;
	}
}
