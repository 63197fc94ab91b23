package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One counted case of a survey; two cases are equal when their case numbers are equal.
 */
@Entity
public class QCase implements Serializable {
	private static final long serialVersionUID = 7195542863184079241L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private long lfd;
	private boolean completed;
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;
	/** Duration in minutes. */
	private long duration;
	private String code;
	private int result;

	@ManyToOne
	private Survey survey;

	public QCase() {
		this(0);
	}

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

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QCase))
			return false;
		// Equality is by case number only; the id is ignored.
		return lfd == ((QCase) obj).lfd;
	}
}
