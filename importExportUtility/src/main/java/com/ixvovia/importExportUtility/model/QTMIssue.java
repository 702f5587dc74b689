/*
 * With NON_NULL, labels and any string field left unset are dropped from the JSON. Components and
 * versions start as empty lists and have no setters, so callers fill them through their getters,
 * and they are always written, as [] when nothing was added.
 */
package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue as the cloud add-on's issue sync takes it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QTMIssue {

	private String issueType;
	private String projectId;
	private String issueId;
	private String issueKey;
	private String issueDetails;
	private String createdBy;
	/**
	 * Null until set, so it is left out of the JSON, unlike components and versions, which always
	 * appear.
	 */
	private List<String> labels;
	private List<Components> components = new ArrayList<>();
	private List<Versions> versions = new ArrayList<>();

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getIssueDetails() {
		return issueDetails;
	}

	public void setIssueDetails(String issueDetails) {
		this.issueDetails = issueDetails;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	/**
	 * Both list getters return the live lists, which are the only way to add components or
	 * versions.
	 */
	public List<Components> getComponents() {
		return components;
	}

	public List<Versions> getVersions() {
		return versions;
	}

}
