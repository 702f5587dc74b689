/*
 * Read from Jira with unknown properties dropped, and written with null properties left out. The
 * projects array can be replaced after reading through setProjects.
 */
package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The logged-in Jira user, with the projects it may see.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserDetails {

	private String key;
	private String name;
	private ProjectDetails[] projects;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	@JsonIgnore
	public String getUserKey() {
		return key;
	}

	public ProjectDetails[] getProjects() {
		return projects;
	}

	/**
	 * Stores the array as given, without copying it.
	 */
	public void setProjects(ProjectDetails[] projects) {
		this.projects = projects;
	}

}
