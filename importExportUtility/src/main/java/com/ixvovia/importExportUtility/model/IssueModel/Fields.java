/*
 * Jackson writes the named properties, and NON_NULL drops any that are null. Through the
 * @JsonAnyGetter map, each custom field entry becomes a top-level key of the fields object, beside
 * summary and description, rather than a nested object. The map has no setter, so callers add
 * entries to the map that getAdditionalProperties returns.
 */
package com.ixvovia.importExportUtility.model.IssueModel;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of an issue to create. Custom field values go out beside the others, under their
 * field ids.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Fields {

	private Issuetype issuetype;
	private Project project;
	private Priority priority;
	private String summary;
	private String description;
	private List<Component> components;
	private List<FixVersion> fixVersions;
	/**
	 * Starts as an empty list, not null, so NON_NULL still writes "labels": [] unless a caller
	 * sets it to null.
	 */
	private List<String> labels = new ArrayList<>();
	/**
	 * Insertion order is kept, so custom fields are written in the order they were put in.
	 */
	private Map<String, Object> additionalProperties = new LinkedHashMap<>();

	public Issuetype getIssuetype() {
		return issuetype;
	}

	public void setIssuetype(Issuetype issuetype) {
		this.issuetype = issuetype;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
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

	public List<Component> getComponents() {
		return components;
	}

	public void setComponents(List<Component> components) {
		this.components = components;
	}

	public List<FixVersion> getFixVersions() {
		return fixVersions;
	}

	public void setFixVersions(List<FixVersion> fixVersions) {
		this.fixVersions = fixVersions;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	/**
	 * Returns the live map, and each entry is written as a top-level property of this object under
	 * its key.
	 */
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

}
