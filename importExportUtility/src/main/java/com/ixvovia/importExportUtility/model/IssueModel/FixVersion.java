package com.ixvovia.importExportUtility.model.IssueModel;

/**
 * Sent as {"name": …} inside an issue's fields.
 */
public class FixVersion {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
