package com.ixvovia.importExportUtility.model;

/**
 * Holds the user name and password typed at login; Authenticator builds Basic auth from them.
 */
public class AuthenticationHandler {

	private String username;
	private String password;

	public AuthenticationHandler(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
