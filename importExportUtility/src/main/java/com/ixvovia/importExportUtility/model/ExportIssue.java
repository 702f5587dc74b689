/*
 * A mutable tree node that holds one issue's details as plain strings and lists, plus an ordered
 * list of child nodes. A tree is built by creating nodes, filling them through setters and
 * attaching them with addChild. It has no Jackson annotations, so its data comes through the
 * setters rather than from a JSON mapping.
 */
package com.ixvovia.importExportUtility.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an exported hierarchy: a story-level issue, scenario, test case, step unit or test
 * run, with the Jira details read for it and its children in order.
 */
public class ExportIssue {

	private String issueId;
	private String issueKey;
	private String issueType;
	private String summary;
	private String description;
	private String priority;
	private String automationId1;
	private String automationId2;
	private String testData;
	private String expectedResult;
	private String platform;
	/**
	 * Held as text rather than a boolean, unlike the inner flag of FileRowIssue, so callers
	 * compare string values; its accessor pair is getIsInnerTestCase and setIsInnerTestCase.
	 */
	private String isInnerTestCase;
	private String mapId;
	/**
	 * The four list fields start null, not empty, so readers must check for null before iterating.
	 * The setters keep the caller's list itself, so later changes to that list show up here.
	 */
	private List<String> affectsVersion;
	private List<String> components;
	private List<String> labels;
	private List<String> folderIds;
	/**
	 * Starts empty and has no setter, so a node's children change only through addChild or through
	 * the list that getChildren returns. They keep the order in which they were added.
	 */
	private ArrayList<ExportIssue> children = new ArrayList<>();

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

	public String getIsInnerTestCase() {
		return isInnerTestCase;
	}

	public void setIsInnerTestCase(String isInnerTestCase) {
		this.isInnerTestCase = isInnerTestCase;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public List<String> getAffectsVersion() {
		return affectsVersion;
	}

	public void setAffectsVersion(List<String> affectsVersion) {
		this.affectsVersion = affectsVersion;
	}

	public List<String> getComponents() {
		return components;
	}

	public void setComponents(List<String> components) {
		this.components = components;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<String> getFolderIds() {
		return folderIds;
	}

	public void setFolderIds(List<String> folderIds) {
		this.folderIds = folderIds;
	}

	/**
	 * Returns the live list, not a copy, so adding to or removing from it changes this node's
	 * children directly.
	 */
	public ArrayList<ExportIssue> getChildren() {
		return children;
	}

	/**
	 * Appends the child as given, with no check for null or duplicates, so adding the same node
	 * twice lists it twice.
	 */
	public void addChild(ExportIssue child) {
		children.add(child);
	}

}
