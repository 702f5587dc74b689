/*
 * Each start or restart makes a new Task, whose call method reads the current field values on a
 * background thread. The setters must therefore run before the service starts. The UserDetails
 * that call returns becomes the service's value, and any exception thrown by authenticateUser
 * fails the task.
 */
package com.ixvovia.importExportUtility.services;

import com.ixvovia.importExportUtility.manager.AuthenticationManager;
import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.UserDetails;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Logs the typed user in off the FX thread. A failure's message is what the login screen shows.
 */
public class LoginService extends Service<UserDetails> {

	private String userName;
	private String password;
	private String apiKey;
	private String proxyHost;
	private String proxyPort;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setapiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	@Override
	protected Task<UserDetails> createTask() {
		return new Task<UserDetails>() {
			@Override
			protected UserDetails call() throws Exception {
				// A new AuthenticationManager is made for each attempt. Any field whose setter was
				// never called is passed on as null.
				return new AuthenticationManager().authenticateUser(new AuthenticationHandler(userName, password),
						apiKey, proxyHost, proxyPort);
			}
		};
	}

}
