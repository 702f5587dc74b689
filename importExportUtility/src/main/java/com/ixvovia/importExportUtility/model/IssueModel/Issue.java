package com.ixvovia.importExportUtility.model.IssueModel;

/**
 * One issue update of a bulk create. The file id and the Jira key are kept beside it; only the
 * fields are sent.
 */
public class Issue {

	private String id;
	private String key;
	private Fields fields;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Fields getFields() {
		return fields;
	}

	public void setFields(Fields fields) {
		this.fields = fields;
	}

}
