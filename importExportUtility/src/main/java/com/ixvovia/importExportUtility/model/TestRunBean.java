/*
 * Jackson builds this object, and properties it does not know are ignored. There are no setters or
 * constructor arguments, so code cannot change the values after they are read. Each field stays
 * null when its key is missing from the JSON.
 */
package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One execution as the add-on's exhaustive execution list gives it; defects are comma-separated
 * issue ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRunBean {

	/**
	 * The run's own issue id and the ids that link it to its story, scenario, action step and step
	 * unit, all held as strings.
	 */
	private String testRunIssueId;
	private String storyIssueId;
	private String testScenarioIssueId;
	private String actionStepIssueId;
	private String stepUnitId;
	private String resultStatus;
	private String comment;
	private String duration;
	private String errorName;
	private String message;
	private String stackTrace;
	private String errorMessage;
	private String actualResult;
	/**
	 * Kept as one raw string rather than a list, so readers must split it themselves.
	 */
	private String defects;
	/**
	 * A JsonNode keeps whatever JSON structure arrives here, without binding it to a fixed type.
	 */
	private JsonNode metadata;

	public String getTestRunIssueId() {
		return testRunIssueId;
	}

	public String getStoryIssueId() {
		return storyIssueId;
	}

	public String getTestScenarioIssueId() {
		return testScenarioIssueId;
	}

	public String getActionStepIssueId() {
		return actionStepIssueId;
	}

	public String getStepUnitId() {
		return stepUnitId;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getComment() {
		return comment;
	}

	public String getDuration() {
		return duration;
	}

	public String getErrorName() {
		return errorName;
	}

	public String getMessage() {
		return message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getActualResult() {
		return actualResult;
	}

	public String getDefects() {
		return defects;
	}

	public JsonNode getMetadata() {
		return metadata;
	}

}
