package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One Jira field as GET field lists it. Entries that only carry a name stand for the file's own
 * columns (Test Data, Expected Result, SubLevel, Folder Path).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFields {

	private String id;
	private String name;
	private Boolean custom;
	private Schema schema;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getCustom() {
		return custom;
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * The field's value type, and for custom fields the plug-in type that made it.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Schema {

		private String type;
		private String custom;

		public String getType() {
			return type;
		}

		public String getCustom() {
			return custom;
		}

	}

}
