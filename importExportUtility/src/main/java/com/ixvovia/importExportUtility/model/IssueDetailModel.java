/*
 * A plain holder filled field by field through setters; it has no Jackson annotations, so it is
 * not bound from JSON directly. Its lists are typed as ArrayList, both in the setters and in the
 * getters.
 */
package com.ixvovia.importExportUtility.model;

import java.util.ArrayList;

/**
 * The Jira details of one exported issue, filled by hand from a search result.
 */
public class IssueDetailModel {

	private String issueKey;
	private String issueType;
	private String summary;
	private String description;
	private String priority;
	/**
	 * Each list stays null until its setter runs, so readers must handle null as well as empty.
	 * The setters keep the given list rather than a copy, so later changes by the caller show up
	 * here.
	 */
	private ArrayList<String> components;
	private ArrayList<String> labels;
	private ArrayList<String> version;
	private ArrayList<String> folderIds;

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public ArrayList<String> getComponents() {
		return components;
	}

	public void setComponents(ArrayList<String> components) {
		this.components = components;
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}

	public ArrayList<String> getVersion() {
		return version;
	}

	public void setVersion(ArrayList<String> version) {
		this.version = version;
	}

	public ArrayList<String> getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(ArrayList<String> folderIds) {
		this.folderIds = folderIds;
	}

}
