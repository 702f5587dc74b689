package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An issue type of a project.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTypes {

	private String name;

	public String getName() {
		return name;
	}

}
