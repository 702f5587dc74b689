/*
 * Posts the test-run execution results read from an import file to QTM in bulk, one request per
 * test run, as a JavaFX background service. For each run id in IssueMapping that already has a
 * Jira issue, it turns each execution row into a JSON node. The node links the row to its story,
 * scenario, action step and step unit by their Jira ids, carries result, error details and
 * defects, and drops the row if any link is missing or of the wrong issue type. Progress counts
 * runs, and failures are reported to the caller by setting "flag" to false in the shared
 * errorFlagObj rather than through the task result.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.FileRowExecution;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.QTMConnectExecutionStatus;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class TestRunExecutionService extends Service<Boolean> {

	IssueMapping issueMapping = IssueMapping.getInstance();
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	RequestCreator req = new RequestCreator();
	/**
	 * Supplied and owned by the caller; this service only ever writes false to its "flag" field,
	 * when a run's request fails or throws.
	 */
	ObjectNode errorFlagObj;
	
	/**
	 * When false the task skips all work and reports "No Execution Results" with full progress.
	 */
	private boolean isStandardFile = false;
	
	public TestRunExecutionService(ObjectNode errorFlagObj, boolean isStandardFile) {
		this.errorFlagObj = errorFlagObj;
		this.isStandardFile = isStandardFile;
	}
	
	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {

			@Override
			protected Boolean call() throws Exception {
				if(isStandardFile){
				MyLogger.debug("ENTRY :: TestRunExecutionService");
				LogManager.getInstance().writeData("TestRun Execution...");
				try {
					HashSet<String> runIdCollection = issueMapping.getRunIdCollection();
					Iterator<String> runIdIterator = runIdCollection.iterator();
					// completed counts runs finished without a failed request, including skipped
					// ones, and drives progress; completedProcess counts only bulk posts that
					// succeeded and feeds the final message.
					int completed = 0, completedProcess = 0;

					int totalRun = 0;
					totalRun += runIdCollection.size();

					List<QTMConnectExecutionStatus> qtmConnectStatusList = issueMapping.getQtmConnectStatusList();

					while (runIdIterator.hasNext()) {
						String fileRunId = runIdIterator.next();
						try {
							// If the run id has no entry in the issue map this is null, and the
							// following call throws; the per-run catch then flags the error and
							// moves on to the next run.
							final FileRowIssue jiraRunFileRow = issueMapping.getIssueCollectionMap()
									.get(fileRunId);
							
							if (jiraRunFileRow.getJiraIssueId() != null) {
								String jiraRunIssueId = jiraRunFileRow.getJiraIssueId();
								if (issueMapping.getExecutionCollection().containsKey(fileRunId)) {
									ArrayList<FileRowExecution> executionList = issueMapping.getExecutionCollection()
											.get(fileRunId);
	
									ArrayNode executionArray = JsonNodeFactory.instance.arrayNode();
									if (executionList.size() > 0) {
										// Cleared by any failed link check in the current row and
										// reset to true after the row is handled, so one bad row
										// never drops the rows after it.
										Boolean addToExecutionFlag = true;
										
										for (FileRowExecution fileRow : executionList) {
											ObjectNode node = JsonNodeFactory.instance.objectNode();
											node.put("testRunId", jiraRunIssueId);
	
											if (!fileRow.getStoryId().isEmpty()) {
												FileRowIssue storyRow = issueMapping.getIssueCollectionMap()
														.get(fileRow.getStoryId());
												// A story link is accepted only if the row resolves
												// to a created Jira issue that is none of the five
												// test-hierarchy types; any other issue type counts
												// as a story.
												if ((storyRow != null && storyRow.getJiraIssueId() != null)
														&& !(storyRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO))
														&& !(storyRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_CASE))
														&& !(storyRow.getIssueType().equalsIgnoreCase(Constants.TYPE_ACTION_STEP))
														&& !(storyRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_STEP))
														&& !(storyRow.getIssueType().equalsIgnoreCase(Constants.TYPE_STEP_UNIT))) {
													
													node.put("storyId", storyRow.getJiraIssueId());
													node.put("storyKey", storyRow.getJiraIssueKey());
													if(Url.isCloud()){
														node.put("storyDetail", storyRow.getSummary());
													}
												} else {
													MyLogger.debug("story problem:-" + fileRow.getRowId());
													addToExecutionFlag = false;
												}
	
											} 
	
											if (!fileRow.getTestScenarioId().isEmpty()) {
												
												// The scenario column must point at a created issue
												// of type test scenario.
												FileRowIssue scenarioRow = issueMapping.getIssueCollectionMap()
														.get(fileRow.getTestScenarioId());
	
												if ((scenarioRow != null && scenarioRow.getJiraIssueId() != null)
														&& (scenarioRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO))) {
													node.put("testScenarioId", scenarioRow.getJiraIssueId());
												} else {
													addToExecutionFlag = false;
													MyLogger.debug("scenario problem:-" + fileRow.getRowId());
												}
	
											}
											
											if (!fileRow.getActionStepId().isEmpty()) {
												// Either a test case or an action step issue is
												// accepted here.
												FileRowIssue actionStepRow = issueMapping.getIssueCollectionMap()
														.get(fileRow.getActionStepId());
												if ((actionStepRow != null && actionStepRow.getJiraIssueId() != null)
														&& ((actionStepRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_CASE)) || (actionStepRow
																.getIssueType().equalsIgnoreCase(Constants.TYPE_ACTION_STEP)))) {
													node.put("actionStepId", actionStepRow.getJiraIssueId());
												} else {
													addToExecutionFlag = false;
													MyLogger.debug("actionstep problem:-" + fileRow.getRowId());
												}
											} 
											
											
											if (!fileRow.getStepUnitId().isEmpty()) {
												// Step units are looked up in their own map, not in
												// the general issue map, and must be a test step or
												// step unit.
												FileRowIssue stepUnitRow = issueMapping
														.getStepUnitCollectionMap().get(fileRow.getStepUnitId());
												if ((stepUnitRow != null && stepUnitRow.getJiraIssueId() != null)
														&& (stepUnitRow.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_STEP)
																|| stepUnitRow.getIssueType().equalsIgnoreCase(Constants.TYPE_STEP_UNIT))) {
													node.put("stepUnitId", stepUnitRow.getJiraIssueId());
												} else {
													addToExecutionFlag = false;
													MyLogger.debug("stepunit problem:-" + fileRow.getRowId());
												}
											}
											
											// use the first status from the list whose name matches the result, ignoring case
											if (fileRow.getResult() != null && !fileRow.getResult().isEmpty()) {
												// The file's value is sent as is unless a QTM status
												// matches it ignoring case, in which case the
												// status's own spelling replaces it, so a lower-case
												// value in the file goes out with the server's
												// casing.
												node.put("result", fileRow.getResult());
												
												for (QTMConnectExecutionStatus status : qtmConnectStatusList) {
													if (fileRow.getResult()
															.equalsIgnoreCase(status.getResultType())) {
														
														node.put("result", status.getResultType());
														break;
													}
												}
											} else {
												// A blank result becomes NOT EXECUTED only when the
												// row links a scenario or action step; otherwise the
												// node has no result field.
												if (!fileRow.getTestScenarioId().isEmpty() || !fileRow.getActionStepId().isEmpty()) {
													node.put("result", "NOT EXECUTED");
												}
											}
											
											
											if (!fileRow.getComments().isEmpty()) {
												node.put("comments", fileRow.getComments());
											}
											
											if (!fileRow.getDuration().isEmpty()) {
												node.put("duration", fileRow.getDuration());
											}
	
											if (!fileRow.getErrorName().isEmpty()) {
												node.put("errorName", fileRow.getErrorName());
											}
											
											if (Url.isCloud() && !fileRow.getMessage().isEmpty()) {
												node.put("message", fileRow.getMessage());
											}
	
											if (!fileRow.getStacktrace().isEmpty()) {
												node.put("stacktrace", fileRow.getStacktrace());
											}
	
											if (!fileRow.getErrorMetaData().isEmpty()) {
												// The cell must hold valid JSON; a parse failure
												// throws and skips this whole run through the
												// per-run catch.
												node.set("errorMetaData", mapper.readTree(fileRow.getErrorMetaData()));
											}
	
											if (!fileRow.getErrorMessage().isEmpty()) {
												node.put("errorMessage", fileRow.getErrorMessage());
											}
	
											if (!fileRow.getActualResult().isEmpty()) {
												node.put("actualResult", fileRow.getActualResult());
											}
											
											if (fileRow.getDefects() != null) {
												
												// Cloud expects an object holding a list of defect
												// details, while the other form expects a bare array
												// of numeric issue ids; defects that were never
												// created in Jira are left out of either.
												if(Url.isCloud()){
													ObjectNode defects = JsonNodeFactory.instance.objectNode();
													ArrayNode defectList = JsonNodeFactory.instance.arrayNode();
													
													for (String defectkey : fileRow.getDefects()) {
														
														FileRowIssue defectIssue = issueMapping.getIssueCollectionMap().get(defectkey);
														if (defectIssue != null && defectIssue.getJiraIssueId() != null) {
															ObjectNode defect = JsonNodeFactory.instance.objectNode();
															defect.put("defectSummary", defectIssue.getSummary());
															defect.put("defectIssueId", defectIssue.getJiraIssueId());
															defect.put("defectIssueKey", defectIssue.getJiraIssueKey());
	
															Date date = new Date();
															// Each defect is stamped with the current local
															// time, with milliseconds and a numeric zone offset
															// such as +0530.
															SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
															defect.put("defectCreatedOn", sdf.format(date));
															
															defectList.add(defect);
														}
													}
													
													if(defectList.size()>0){
														defects.set("defectList", defectList);
														node.set("defects", defects);
													}
												}else{
													ArrayNode array = JsonNodeFactory.instance.arrayNode();
													
													for (String defectkey : fileRow.getDefects()) {
														
														FileRowIssue defectIssue = issueMapping.getIssueCollectionMap().get(defectkey);
														if (defectIssue != null && defectIssue.getJiraIssueId() != null) {
															// Throws if the stored Jira id is not numeric, which
															// the per-run catch turns into a skipped run.
															array.add(Long.valueOf(defectIssue.getJiraIssueId()));
														}
													}
													
													if(array.size()>0){
														node.set("defects", array);
													}
												}
											}
	
											if (addToExecutionFlag) {
												executionArray.add(node);
												
											} else {
												addToExecutionFlag = true;
												MyLogger.debug("Skip execution:-" + fileRow.getTestRunId());
											}
										}
	
										// When every row was dropped nothing is sent and the run
										// still counts as completed.
										if (executionArray.size() > 0) {
											
											ObjectNode json = JsonNodeFactory.instance.objectNode();
											String jsonRequest = null;
											// Cloud wraps the executions with the run's project
											// id; otherwise the bare array is posted, and the
											// project id goes only into the request URI.
											if(Url.isCloud()){
												json.put("projectId", jiraRunFileRow.getJiraProjectId());
												json.set("executions", executionArray);
												jsonRequest = mapper.writeValueAsString(json);
											}else{
												jsonRequest = mapper.writeValueAsString(executionArray);
											}
											
											Response response = req.sendPOST(
													Url.getQTMRequestUri(Url.QSC_BULK_EXECUTION, jiraRunFileRow.getJiraProjectId(), null), jsonRequest);
											if (response.getIsSuccess()) {
												completed++;
												updateProgress(completed, totalRun);
												completedProcess++;
												MyLogger.debug("SUCCESS :: TestRunExecutionService");
											} else{
												// A rejected request leaves completed unchanged, so
												// final progress stays below totalRun.
												errorFlagObj.put("flag", false);
												MyLogger.debug(jsonRequest);
												MyLogger.debug("FAIL :: TestRunExecutionService " + response.getErrorMessage());
												updateProgress(completed, totalRun);
												LogManager.getInstance().writeData("TestRun Execution error in - " + fileRunId);
											}
											
										} else {
											MyLogger.debug("no any issue created in jira for execution. " + fileRunId);
											completed++;
										}
										
									}
	
								} else {
									completed++;
									LogManager.getInstance().writeData("TestRun Has No Executions " + fileRunId);
									MyLogger.debug("TestRun Has No Executions file run id- " + fileRunId);
								} 
	
							} else {
								completed++;
								LogManager.getInstance().writeData("TestRun Not Created Skiping Executions fileRunId -" + fileRunId);
								MyLogger.debug("TestRun Not Created Skiping Executions fileRunid- "
										+ fileRunId);
							} 
							
						} catch (Exception e) {
							errorFlagObj.put("flag", false);
							LogManager.getInstance().writeData("TestRun Execution skip due to invalid hierarchy for filerunid - " + fileRunId);
							MyLogger.error("Error", e);
						}
						
					}

					updateMessage(completedProcess + " Created.");
					// With no runs, progress is set to 1 of 1 so the bar shows done instead of 0
					// of 0.
					if (totalRun == 0) {
						updateProgress(1, 1);
					} else {
						updateProgress(completed, totalRun);
					}
					MyLogger.debug("EXIT :: TestRunExecutionService");
					LogManager.getInstance().writeData(completedProcess + " TestRun Execution Created.");

					// True even when single runs failed; callers must check errorFlagObj for
					// those.
					return true;

				} catch (Exception e) {
					LogManager.getInstance().writeData("ERROR :: TestRun Execution Exception.");
					MyLogger.error("Error", e);
					return false;
					
				}
				
			}else{
				MyLogger.debug("No Execution Results");
				updateMessage("No Execution Results");
				LogManager.getInstance().writeData("No Execution Results");
				updateProgress(1, 1);
				
				return true;
			}
		}
		};
		return task;
	}
}
