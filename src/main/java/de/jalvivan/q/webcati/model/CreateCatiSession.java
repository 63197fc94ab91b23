/*
 * Login payload with customer name, login and password. application has a fixed default, and
 * terminalID and extensionID start as empty strings, not null.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

public class CreateCatiSession implements Serializable {
	private static final long serialVersionUID = 1122325242905845163L;

	private String application = "gsstdhtmlclient",
			       customerName,
			       extensionID,
			       login,
			       password,
			       terminalID;

	public CreateCatiSession(String customerName, String login, String password) {
		this.customerName = customerName;
		this.login = login;
		this.password = password;
		terminalID = "";
		extensionID = "";
	}
}
