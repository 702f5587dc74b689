/*
 * Process-wide session details: user name, session name and id, API key, URL, project id and
 * password, all kept in static fields. The object from getInstance only routes its getters and
 * setters to those statics, so all callers see the same values. The password is reached through
 * static methods without an instance.
 */
package com.ixvovia.importExportUtility.model;

public class UserInfo {

	private static String sessionName;
	private static String username;
	private static String sessionId;
	private static String apiKey;
	private static String url;
	private static String projectId;
	private static UserInfo instance = null;

	private static String password;

	/**
	 * Private, so getInstance is the only way to get an object.
	 */
	private UserInfo() {
	}

	public static UserInfo getInstance() {
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		UserInfo.sessionId = sessionId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		UserInfo.username = username;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		UserInfo.sessionName = sessionName;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		UserInfo.apiKey = apiKey;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		UserInfo.url = url;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		UserInfo.projectId = projectId;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		UserInfo.password = password;
	}

}
