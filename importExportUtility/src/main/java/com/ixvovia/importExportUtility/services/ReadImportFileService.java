/*
 * Reads the import spreadsheet row by row on a JavaFX background task and fills the shared
 * IssueMapping singleton with issues, parent-child maps, run ids, platforms, executions, status
 * colours and metadata values. Standard files go through ReadFileManager, with a header check plus
 * execution and status sheets; other files use NonStandardReadFileManager and read only the issues
 * sheet. While reading issue rows, the task keeps the current story, scenario and action step
 * along with sequence counters, so each row's parent is taken from the rows above it. The platform
 * and run-id sets gathered here are what PlatformMetaDataService reads.
 */
package com.ixvovia.importExportUtility.services;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.NonStandardReadFileManager;
import com.ixvovia.importExportUtility.manager.ReadFileManager;
import com.ixvovia.importExportUtility.model.FileRowExecution;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;

import java.util.HashSet;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ReadImportFileService extends Service<Boolean> {

	ReadFileManager readFileManager = ReadFileManager.getInstance();
	NonStandardReadFileManager nonStandardReadFileManager = NonStandardReadFileManager.getInstance();
	boolean isStandaradFile = false;

	public ReadImportFileService(boolean isStandardFile) {
		this.isStandaradFile = isStandardFile;
	}

	@Override
	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {

				IssueMapping issueMapping = IssueMapping.getInstance();

				MyLogger.debug("Reading File...");

				String errorMessage = null;

				// Only standard files are checked; a non-null message means the headers do not
				// match.
				if (isStandaradFile) {
					errorMessage = readFileManager.checkFileHeaders();
				}

				if (errorMessage != null) {
					updateMessage(errorMessage);
					MyLogger.debug("Header Not Matching. Select Supported file. Error Message=" + errorMessage);
					// Throwing makes the task fail, so the Service ends in the failed state and
					// the header message is already visible.
					throw new NullPointerException("File Invalid");
				}

				int totalRows = 0;
				int totalExecutionRows = 0;

				// For other files totalExecutionRows stays 0, so the execution loop is skipped and
				// progress is based on issue rows alone.
				if (isStandaradFile) {
					totalRows = readFileManager.getIssueRowCount();
					totalExecutionRows = readFileManager.getExecutionRowCount();
				} else
					totalRows = nonStandardReadFileManager.getIssueRowCount();

				String blankRowNo = "Blank Rows :- ";
				String parentStory = null;
				String parentTestScenario = null;
				String parentActionStep = null;

				// Each counter starts at -1 so that its first increment gives index 0. ts_seq_no
				// numbers scenarios and outer test cases under a story, as_seq_no numbers action
				// steps under a scenario, and su_seq_no numbers step units under an action step.
				int ts_seq_no = -1;
				int as_seq_no = -1;
				int su_seq_no = -1;
				// read row from issues sheet
				for (int i = 1; i <= totalRows; i++) {

					FileRowIssue issue = null;
					
					if (isStandaradFile)
						issue = readFileManager.readRow(i);
					else
						issue = nonStandardReadFileManager.readRow(i);

					String issueid = null;
					String issueType = null;

					// A row without an issue id counts as blank and resets every parent and
					// counter, so later rows do not attach to the story above the gap.
					if (issue.getIssueId() == null) {
						blankRowNo += i + ", ";
						parentStory = null;
						parentTestScenario = null;
						parentActionStep = null;
						ts_seq_no = -1;
						as_seq_no = -1;
						su_seq_no = -1;
					} else {

						issueid = issue.getIssueId();

						if (issue.getIssueType() != null) {
							issueType = issue.getIssueType();

							// Any type outside this list is handled as a new parent story in the
							// else branch below.
							if (issueType.equals(Constants.TYPE_TEST_SCENARIO) || issueType.equals(Constants.TYPE_ACTION_STEP) || issueType.equals(Constants.TYPE_TEST_CASE)
									|| issueType.equals(Constants.TYPE_STEP_UNIT) || issueType.equals(Constants.TYPE_TEST_RUN)) {

								// A scenario becomes the new parent, clears the current action
								// step and restarts the lower counters; it is stored only once
								// even if its id repeats.
								if (issueType.equals(Constants.TYPE_TEST_SCENARIO)) {
									parentTestScenario = issue.getIssueId();
									parentActionStep = null;
									ts_seq_no++;
									as_seq_no = -1;
									su_seq_no = -1;
									if (!issueMapping.getIssueCollectionMap().containsKey(issue.getIssueId())) {
										issueMapping.addIssueCollectionMap(issueid, issue);
									}

									// if story is accessible set scenario into
									// hashmap
									if (parentStory != null) {
										issueMapping.setIssueScenarioMap(parentStory, issueid, ts_seq_no);
									}

								} else if (issueType.equals(Constants.TYPE_ACTION_STEP) || issueType.equals(Constants.TYPE_TEST_CASE)) {
									parentActionStep = issue.getIssueId();
									as_seq_no++;
									su_seq_no = -1;

									// An inner row sits under a scenario and is linked to that
									// scenario, and also to the story's test case map when a story
									// is open. An outer row is a direct child of the story and
									// shares ts_seq_no with scenarios; for example, story,
									// scenario (0), then outer test case (1).
									if (issue.getIsInner()) {
										if (parentStory != null && parentTestScenario != null) {
											ts_seq_no++;
											issueMapping.setIssueTestCaseMap(parentStory, issueid, ts_seq_no);
											issueMapping.setscenarioActionStepMap(parentTestScenario, issueid, as_seq_no);
											issue.setParentScenarioId(parentTestScenario);
										} else if (parentTestScenario != null) {
											issueMapping.setscenarioActionStepMap(parentTestScenario, issueid, as_seq_no);
										}
									} else {
										if (parentStory != null) {
											ts_seq_no++;
											issueMapping.setIssueScenarioMap(parentStory, issueid, ts_seq_no);
										}

									}

									if (!issueMapping.getIssueCollectionMap().containsKey(issue.getIssueId())) {
										issueMapping.addIssueCollectionMap(issueid, issue);
									}
									// Test cases that have a non-empty folder path are recorded
									// once in the folder-only set.
									if (!issueMapping.getTestCaseCollectionWithfolderOnlyMap().contains(issue.getIssueId())) {
										if (issue.getFolderPath() != null && issue.getFolderPath().size() > 0) {
											issueMapping.addTestCaseCollectionWithfolderOnlyMap(issueid);
										}
									}
								} else if (issueType.equals(Constants.TYPE_STEP_UNIT) || issueType.equals(Constants.TYPE_TEST_STEP)) {
									su_seq_no++;

									if (!issueMapping.getStepUnitCollectionMap().containsKey(issue.getIssueId())) {
										issueMapping.addStepUnitCollectionMap(issueid, issue);
									}
									if (parentActionStep != null) {
										issueMapping.setactionStepStepunitMap(parentActionStep, issueid, su_seq_no);
									}

								} else if (issueType.equals(Constants.TYPE_TEST_RUN)) {
									// Unlike the other types, a test run is added without a
									// containsKey check. Its id and platform feed the run-platform
									// update.
									issueMapping.addIssueCollectionMap(issueid, issue);
									issueMapping.addRunIdCollection(issueid);
									if (issue.getPlatform() != null && !issue.getPlatform().isEmpty()) {
										issueMapping.addPlatforms(issue.getPlatform());
									}
								} else {
									MyLogger.debug("IssueType Not Suppored at Row Id :- " + issue.getRowId());
								}

							} else {
								// Any other type starts a new story, so all lower parents and
								// counters are cleared.
								parentStory = issueid;
								parentTestScenario = null;
								parentActionStep = null;

								ts_seq_no = -1;
								as_seq_no = -1;
								su_seq_no = -1;

								if (!issueMapping.getIssueCollectionMap().containsKey(issue.getIssueId())) {
									issueMapping.addIssueCollectionMap(issueid, issue);
								}
							}

							setMatadeta(issue);

						}
					}

					// The integer division runs before the conversion to double, so progress moves
					// in whole percents; for example, i=3 with 10 issue rows and 5 execution rows
					// gives 300/15 = 20, which is 0.2.
					double p = (i * 100) / (totalRows + totalExecutionRows);
					double progress = p / 100;
					updateProgress(progress, 1);
				}

				// read row from execution sheet
				for (int i = 1; i <= totalExecutionRows; i++) {

					// Rows without a test run id are skipped; readExecutions(i) is read separately
					// from the row object for the same index.
					FileRowExecution executionRow = readFileManager.readExecutionRow(i);
					if (executionRow.getTestRunId() != null) {
						issueMapping.addExecutionResults(readFileManager.readExecutions(i));
						
						issueMapping.addExecutionCollection(executionRow.getTestRunId(), executionRow);
					}

					// Continues from where the issue loop stopped; for example, i=5 with 10 issue
					// rows and 5 execution rows gives 1500/15 = 100, which is 1.0.
					double p = ((i + totalRows) * 100) / (totalRows + totalExecutionRows);
					double progress = p / 100;
					updateProgress(progress, 1);
				}

				int statusCount = 0;

				// Only standard files have a status sheet.
				if (isStandaradFile) {
					statusCount = readFileManager.getStatusRowCount();
				}

				// read row from status sheet
				for (int i = 1; i <= statusCount; i++) {
					issueMapping.addStatusColorMap(readFileManager.readStatusRow(i));
				}

				MyLogger.info(issueMapping.getIssueScenarioMap().toString());
				MyLogger.info(issueMapping.getscenarioActionStepMap().toString());
				MyLogger.info(issueMapping.getactionStepStepunitMap().toString());
				MyLogger.info(issueMapping.getIssueTestCaseMap().toString());
				MyLogger.info(issueMapping.getaffectsVersion().toString());
				MyLogger.info(issueMapping.getcomponents().toString());
				MyLogger.info(issueMapping.getlabels().toString());
				MyLogger.info(issueMapping.getpriority().toString());
				MyLogger.info(issueMapping.getExecutionResults().toString());
				MyLogger.info(issueMapping.getRunIdCollection().toString());
				MyLogger.info(issueMapping.getIssueTypes().toString());
				MyLogger.info(issueMapping.getStatusColorMap().toString());

				return true;
			}
		};

		return task;
	}

	/**
	 * Each value is trimmed before the length check, so surrounding spaces do not count toward
	 * JIRA_CHAR_LIMIT. Values that are too long are logged with the row id and dropped, while null
	 * or empty entries are skipped silently. Priority and issue type are trimmed and added with no
	 * length check.
	 */
	private void setMatadeta(FileRowIssue issue) {

		IssueMapping issueMapping = IssueMapping.getInstance();

		// add unique affects versions
		if (issue.getAffectsVersion() != null && issue.getAffectsVersion().size() != 0) {
			for (String temp : issue.getAffectsVersion()) {
				if (temp != null && !temp.isEmpty()) {
					if (temp.trim().length() <= Constants.JIRA_CHAR_LIMIT)
						issueMapping.addaffectsVersion(temp.trim());
					else
						LogManager.getInstance().writeData("Maximum length for a single Version of " + Constants.JIRA_CHAR_LIMIT + " characters. Version Not Consider at Row no - " + issue.getRowId());
				}
			}
		}

		// add unique components
		if (issue.getComponents() != null && issue.getComponents().size() != 0) {
			for (String temp : issue.getComponents()) {
				if (temp != null && !temp.isEmpty()) {
					if (temp.trim().length() <= Constants.JIRA_CHAR_LIMIT)
						issueMapping.addcomponents(temp.trim());
					else
						LogManager.getInstance().writeData("Maximum length for a single Component of " + Constants.JIRA_CHAR_LIMIT + " characters. Component Not Consider at Row no - " + issue.getRowId());
				}
			}
		}

		// add unique labels
		if (issue.getLabels() != null && issue.getLabels().size() != 0) {
			for (String temp : issue.getLabels()) {
				if (temp != null && !temp.isEmpty()) {
					if (temp.trim().length() <= Constants.JIRA_CHAR_LIMIT)
						issueMapping.addlabels(temp.trim());
					else
						LogManager.getInstance().writeData("Maximum length for a single Label of " + Constants.JIRA_CHAR_LIMIT + " characters. Label Not Consider at Row no - " + issue.getRowId());
				}
			}
		}

		if (issue.getPriority() != null && !issue.getPriority().isEmpty()) {
			issueMapping.addpriority(issue.getPriority().trim());
		}

		if (issue.getIssueType() != null && !issue.getIssueType().isEmpty()) {
			issueMapping.addIssueTypes(issue.getIssueType().trim());
		}

	}

	/**
	 * Reads one column through the manager that matches the file type and returns its trimmed,
	 * non-empty values within JIRA_CHAR_LIMIT in a new set. The set that readCol returned is
	 * cleared after copying, so any reference to it held elsewhere becomes empty.
	 */
	public HashSet<String> collectAffactedVersion(int colNo) {

		HashSet<String> fileVersions = null;
		HashSet<String> affectsVersion = new HashSet<>();
		if (isStandaradFile) {
			fileVersions = readFileManager.readCol(colNo);
		} else {
			fileVersions = nonStandardReadFileManager.readCol(colNo);
		}

		for (String ver : fileVersions) {
			if (ver != null && !ver.isEmpty()) {
				if (ver.trim().length() <= Constants.JIRA_CHAR_LIMIT) {
					affectsVersion.add(ver.trim());
				} else {
					LogManager.getInstance().writeData("Maximum length for a single Version of " + Constants.JIRA_CHAR_LIMIT + " characters. Version " + ver + " is Not Considered");
				}
			}
		}

		fileVersions.clear();

		return affectsVersion;

	}
}
