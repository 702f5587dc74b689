/*
 * One row of test-execution results, mapped to and from JSON with Jackson. It holds ids that place
 * the row in a test run, story, scenario, action step and step unit, then the outcome, timing,
 * error details and linked defects. All values are strings except the defects list, and every
 * field is a plain getter and setter pair. Identity rests on the test run id alone, so hashed
 * collections keep one row per run id, compared without regard to case.
 */
package com.ixvovia.importExportUtility.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Locale;

/**
 * Unknown JSON keys are skipped when reading, and null fields are left out when writing. The order
 * list fixes where the listed keys appear. message, actualResult and defects are not in it, so
 * they are written after the listed keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "testRunId", "storyId", "testScenarioId", "actionStepId", "stepUnitId", "result", "comments",
		"duration", "errorName", "errorMessage", "stacktrace", "errorMetaData" })
public class FileRowExecution {

	private String testRunId;
	private String storyId;
	private String testScenarioId;
	private String actionStepId;
	private String stepUnitId;
	private String result;
	private String comments;
	private String duration;
	private String errorName;
	// Separate from errorMessage: each has its own accessors and its own JSON key, message or
	// errorMessage.
	private String message;
	private String errorMessage;
	private String stacktrace;
	private String errorMetaData;
	private String actualResult;
	// Kept only in memory: the JsonIgnore on its getter makes Jackson drop the rowId property both
	// when reading and when writing.
	private String rowId;
	// Stored exactly as the setter receives it, and written as a JSON array under defects when not
	// null.
	private List<String> defects;

	@JsonProperty("testRunId")
	public String getTestRunId() {
		return testRunId;
	} 

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	@JsonProperty("storyId")
	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	@JsonProperty("testScenarioId")
	public String getTestScenarioId() {
		return testScenarioId;
	}

	public void setTestScenarioId(String testScenarioId) {
		this.testScenarioId = testScenarioId;
	}

	@JsonProperty("actionStepId")
	public String getActionStepId() {
		return actionStepId;
	}

	public void setActionStepId(String actionStepId) {
		this.actionStepId = actionStepId;
	}

	@JsonProperty("stepUnitId")
	public String getStepUnitId() {
		return stepUnitId;
	}

	public void setStepUnitId(String stepUnitId) {
		this.stepUnitId = stepUnitId;
	}

	@JsonProperty("result")
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@JsonProperty("comments")
	public String getComments() {
		return comments;
	}

	public void setComments(String comment) {
		this.comments = comment;
	}

	@JsonProperty("duration")
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	@JsonProperty("errorName")
	public String getErrorName() {
		return errorName;
	}

	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	@JsonProperty("errorMessage")
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@JsonProperty("stacktrace")
	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	@JsonProperty("errorMetaData")
	public String getErrorMetaData() {
		return errorMetaData;
	}

	public void setErrorMetaData(String errorMetaData) {
		this.errorMetaData = errorMetaData;
	}

	@JsonProperty("actualResult")
	public String getActualResult() {
		return actualResult;
	}

	public void setActualResult(String actualResult) {
		this.actualResult = actualResult;
	}

	@JsonIgnore
	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public List<String> getDefects() {
		return defects;
	}

	public void setDefects(List<String> defects) {
		this.defects = defects;
	}

	// Two rows are equal when their testRunId matches ignoring case (or both are unset); no other
	// field is compared. A null argument or a non-FileRowExecution always gives false.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (obj instanceof FileRowExecution) {
			String toCompare = ((FileRowExecution) obj).getTestRunId();
			String name = this.getTestRunId();
			// For example, RUN-1 and run-1 match, two null ids match, and a null id never matches
			// a set one.
			return name == null ? toCompare == null : name.equalsIgnoreCase(toCompare);
		}
		else
			return false;
	}

	// Equal rows give equal hash codes: the run id folded to one case, as equals compares it.
	@Override
	public int hashCode() {
		// For example, Run-7 and RUN-7 both fold to run-7 here, so they hash alike.
		return testRunId == null ? 0 : testRunId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
}
