package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A Jira project with its components, versions and issue types. A project made from a text is the
 * combo's placeholder: its key and its label are that text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectDetails {

	private String id;
	private String key;
	private String name;
	private Components[] components;
	private Versions[] versions;
	private IssueTypes[] issueTypes;

	public ProjectDetails() {
	}

	public ProjectDetails(String placeholder) {
		this.key = placeholder;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Components[] getComponents() {
		return components;
	}

	public Versions[] getVersions() {
		return versions;
	}

	public IssueTypes[] getIssueTypes() {
		return issueTypes;
	}

	@Override
	public String toString() {
		return name == null ? key : name + " (" + key + ")";
	}

}
