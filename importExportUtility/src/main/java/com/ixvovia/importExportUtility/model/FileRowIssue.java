/*
 * Carries one file row through an import, from its file-side values to the Jira id, key and
 * project id it gets once created. The file-side ids (issueId, rowId, parentScenarioId) and the
 * Jira-side ids (jiraIssueId, jiraIssueKey, jiraProjectId) are separate fields, and the Jira ones
 * stay null until set. Headers mapped to custom fields do not get their own fields but go into an
 * ordered map keyed by header.
 */
package com.ixvovia.importExportUtility.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of an import file's authoring sheet, with the Jira id and key it gets once created.
 * Columns mapped to custom fields are kept in the additional properties, by header.
 */
public class FileRowIssue {

	private String issueId;
	private String issueType;
	private String summary;
	private String description;
	private String priority;
	private String testData;
	private String expectedResult;
	private String platform;
	private String automationId1;
	private String automationId2;
	private String attachmentPath;
	/**
	 * Kept apart from issueId, which holds the row's own id from the file, so both stay available
	 * after the issue is created.
	 */
	private String jiraIssueId;
	private String jiraIssueKey;
	private String jiraProjectId;
	private String parentScenarioId;
	private String rowId;
	/**
	 * These three flags default to false, so a row that is never marked counts as not inner, not
	 * reused and with its summary unchanged.
	 */
	private boolean inner;
	private boolean reused;
	private boolean summaryChanged;
	private List<String> affectsVersion;
	private List<String> components;
	private List<String> labels;
	private List<String> folderPath;
	/**
	 * A LinkedHashMap, so headers come back in the order they were first stored.
	 */
	private Map<String, Object> additionalProperties = new LinkedHashMap<>();

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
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

	public String getTestData() {
		return testData;
	}

	public void setTestData(String testData) {
		this.testData = testData;
	}

	public String getExpectedResult() {
		return expectedResult;
	}

	public void setExpectedResult(String expectedResult) {
		this.expectedResult = expectedResult;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getAutomationId1() {
		return automationId1;
	}

	public void setAutomationId1(String automationId1) {
		this.automationId1 = automationId1;
	}

	public String getAutomationId2() {
		return automationId2;
	}

	public void setAutomationId2(String automationId2) {
		this.automationId2 = automationId2;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public String getJiraIssueId() {
		return jiraIssueId;
	}

	public void setJiraIssueId(String jiraIssueId) {
		this.jiraIssueId = jiraIssueId;
	}

	public String getJiraIssueKey() {
		return jiraIssueKey;
	}

	public void setJiraIssueKey(String jiraIssueKey) {
		this.jiraIssueKey = jiraIssueKey;
	}

	public String getJiraProjectId() {
		return jiraProjectId;
	}

	public void setJiraProjectId(String jiraProjectId) {
		this.jiraProjectId = jiraProjectId;
	}

	public String getParentScenarioId() {
		return parentScenarioId;
	}

	public void setParentScenarioId(String parentScenarioId) {
		this.parentScenarioId = parentScenarioId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	/**
	 * Under JavaBeans naming this getter maps to a property called isInner, while setInner maps to
	 * inner, so tools that pair getters with setters treat them as two separate properties.
	 */
	public boolean getIsInner() {
		return inner;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
	}

	public boolean isReused() {
		return reused;
	}

	public void setReused(boolean reused) {
		this.reused = reused;
	}

	public boolean isSummaryChanged() {
		return summaryChanged;
	}

	public void setSummaryChanged(boolean summaryChanged) {
		this.summaryChanged = summaryChanged;
	}

	public List<String> getAffectsVersion() {
		return affectsVersion;
	}

	/**
	 * This setter and the other list setters take an ArrayList, although the fields and getters
	 * use List, so a caller holding another List type must copy it into an ArrayList first. The
	 * given list is stored, not copied.
	 */
	public void setAffectsVersion(ArrayList<String> affectsVersion) {
		this.affectsVersion = affectsVersion;
	}

	public List<String> getComponents() {
		return components;
	}

	public void setComponents(ArrayList<String> components) {
		this.components = components;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}

	public List<String> getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(ArrayList<String> folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Returns the live map, so callers can read it or add to it directly.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	/**
	 * Putting a header that is already present replaces its value but keeps its first position.
	 * For example, storing "Sprint" then "Team" then "Sprint" again leaves the order Sprint, Team
	 * with the newer Sprint value.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
