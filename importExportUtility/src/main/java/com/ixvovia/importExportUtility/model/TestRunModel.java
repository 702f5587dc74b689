/*
 * Stores nine string fields for one test-run row. Each getter and setter reads or writes its field
 * directly, with no checks, copying or defaults, so every value stays null until it is set.
 */
package com.ixvovia.importExportUtility.model;

/**
 * Plain holder for one test-run row, keyed by run, story, scenario, action step and step unit.
 * Bean property names come from the accessor spelling, so a mapper sees errorName and
 * errorMatadata.
 */
public class TestRunModel {
	 private String testRunId;
     private String storyId;
     private String testScenarioId;
     private String actionStepId;
     private String stepUnitId;
     /**
      * FileRowExecution keeps its outcome in a field named result, so code that maps between the
      * two classes by name will not pair it with executionResult.
      */
     private String executionResult;
     private String errorName;
     /**
      * FileRowExecution spells this property errorMetaData, so the two names do not match.
      */
     private String errorMatadata;
     /**
      * The accessors give the property stackTrace, while FileRowExecution uses stacktrace, so the
      * names differ in case.
      */
     private String stackTrace;
     
	public String getTestRunId() {
		return testRunId;
	}
	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}
	public String getStoryId() {
		return storyId;
	}
	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}
	public String getTestScenarioId() {
		return testScenarioId;
	}
	public void setTestScenarioId(String testScenarioId) {
		this.testScenarioId = testScenarioId;
	}
	public String getActionStepId() {
		return actionStepId;
	}
	public void setActionStepId(String actionStepId) {
		this.actionStepId = actionStepId;
	}
	public String getExecutionResult() {
		return executionResult;
	}
	public void setExecutionResult(String executionResult) {
		this.executionResult = executionResult;
	}
	public String getErrorName() {
		return errorName;
	}
	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}
	public String getStepUnitId() {
		return stepUnitId;
	}
	public void setStepUnitId(String stepUnitId) {
		this.stepUnitId = stepUnitId;
	}
	public String getErrorMatadata() {
		return errorMatadata;
	}
	public void setErrorMatadata(String errorMatadata) {
		this.errorMatadata = errorMatadata;
	}
	public String getStackTrace() {
		return stackTrace;
	}
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	
}
