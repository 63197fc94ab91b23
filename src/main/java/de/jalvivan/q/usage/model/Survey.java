package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Survey of a server with its counted cases; it starts open, dated at creation.
 */
@Entity
public class Survey implements Serializable {
	private static final long serialVersionUID = -1654205973108238290L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;

	@ManyToOne
	private QServer server;
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "survey")
	private List<QCase> cases;

	@Temporal(TemporalType.TIMESTAMP)
	private Date start;
	private ACC_STATE state;

	public Survey() {
		this("");
	}

	public Survey(String name) {
		this.name = name;
		cases = new ArrayList<>();
		start = new Date();
		state = ACC_STATE.OPEN;
	}

	public final String getName() {
		return name;
	}

	public final void setServer(QServer server) {
		this.server = server;
	}

	public final List<QCase> getCases() {
		return cases;
	}

	public final Date getStart() {
		return start;
	}

	public final void setStart(Date start) {
		this.start = start;
	}

	public final ACC_STATE getState() {
		return state;
	}

	public final void setState(ACC_STATE state) {
		this.state = state;
	}
}
