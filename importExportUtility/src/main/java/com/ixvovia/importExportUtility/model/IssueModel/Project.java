package com.ixvovia.importExportUtility.model.IssueModel;

/**
 * Sent as {"key": …} inside an issue's fields.
 */
public class Project {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
