package de.jalvivan.q.capi.model;

import java.io.Serializable;

/**
 * Connection settings of the remote server the CAPI client synchronizes with; stored as
 * capi/config.json.
 */
public class ServerSettings implements Serializable {

	private static final long serialVersionUID = 3419062745829047113L;

	/**
	 * The password has only a setter; the three-argument constructor leaves it null until
	 * setPassword is called.
	 */
	private String url, company, name, password;

	public ServerSettings() {
	}

	public ServerSettings(String url, String company, String name) {
		this.url = url;
		this.company = company;
		this.name = name;
	}

	public final String getUrl() {
		return url;
	}

	public final void setPassword(String password) {
		this.password = password;
	}
}
