/*
 * Runs a background JavaFX task that builds the export issue list in three stages. It pages
 * through a Jira search for the configured JQL and keeps each issue's JSON by id. It then posts
 * those ids to QTM to get issue hierarchies, plus a second list of blank stories, and parses them
 * into ExportIssue trees. Finally it fills in Jira details (key, summary, labels and so on) on
 * every tree node, logs counts per issue type and records folder paths per project in
 * IssueMapping. setJql and setParameter must be called before the service starts, because the task
 * reads those fields when it runs.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.IssueDetailModel;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.GetAllFields;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.IssueParser;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListIteratorService extends Service<ArrayList<ExportIssue>> {
	private HashMap<String, String> parameter;
	private LogManager logManager = LogManager.getInstance();
	/**
	 * Set to true when Jira paging, a QTM request, parsing an issue or a detail batch fails; a
	 * failed folder-path lookup does not set it. The task still returns whatever it built, so
	 * callers read this after completion to tell a partial export from a full one.
	 */
	public boolean errorInIssueFetch = false;

	/**
	 * Keyed by the Jira issue id as a string, holding the full issue JSON from the search. Its key
	 * set is the POST body for both QTM calls, the set of ids whose details need no second Jira
	 * lookup, and the source for the final detail mapping.
	 */
	private HashMap<String, JSONObject> jiraKeyResponseMap = new HashMap<String, JSONObject>();

	String jql;
	/**
	 * Running number shown in progress messages: paging sets it to the Jira total, then each
	 * detail batch adds the ids it actually fetched.
	 */
	int count = 0;

	@Override
	protected Task<ArrayList<ExportIssue>> createTask() {
		Task<ArrayList<ExportIssue>> task = new Task<ArrayList<ExportIssue>>() {

			@Override
			protected ArrayList<ExportIssue> call() throws Exception {
				updateProgress(0, 1);
				MyLogger.debug("IssueListIteratorService :-  ExportIssueHelper Entry");
				logManager.writeData("Fetching issue list from Qtm");
				MyLogger.info("Fetching issue list from Qtm connect");
				MyLogger.debug("Entry:: issueListIterator");
				// QTM is queried only when the Jira search stored at least one issue; otherwise
				// the task ends with null at the bottom.
				Boolean jiraIssuesFound = getIssueListFromJira();
				if (jiraIssuesFound) {
				String response = getIssueListFromQTM();
				// Null here means the POST to QTM threw, not that the list was empty.
				if (response == null) {
					updateProgress(1, 1);
					updateMessage("Unable to export issues");
					return null;
				}
				JSONObject responseObject = new JSONObject(response);
				JSONArray issueArray = null;
				// QTM may answer under either "data" or "result"; an empty array under either ends
				// the export with zero counts logged. If neither key is present, processing
				// continues with only the blank stories.
				if (!responseObject.isNull("data")) {
					issueArray = responseObject.getJSONArray("data");
					if (issueArray == null || issueArray.length() == 0) {
						updateProgress(1, 1);
						updateMessage(" No issues exported");
						printEmptyLog();
						return null;
					}
				} else if (!responseObject.isNull("result")) {
					issueArray = responseObject.getJSONArray("result");
					if (issueArray == null || issueArray.length() == 0) {
						updateProgress(1, 1);
						updateMessage(" No issues exported");
						printEmptyLog();
						return null;
					}
				}
				return processIssueListResponse(response);

				}
				return null;
			}

			// Writes the same summary lines as the end of processIssueListResponse, all with zero,
			// so an empty export still leaves a complete log.
			void printEmptyLog() {
				LogManager.getInstance().writeData("Total number of All Issues : 0");
				MyLogger.info("total unique issues : 0");
				LogManager.getInstance().writeData("total number of TestRun : 0");
				MyLogger.info("total number of TestRun : 0");
				LogManager.getInstance().writeData("total number of Jira Issue : 0");
				MyLogger.info("total number of stories : 0");
				LogManager.getInstance().writeData("total number of Test Scenario : 0");
				MyLogger.info("total number of Test Scenario : 0");
				LogManager.getInstance().writeData("total number of Test Case : 0");
				MyLogger.info("total number of Test Case : 0");
				LogManager.getInstance().writeData("total number of Test  Step : 0");
				MyLogger.info("total number of Test Step : 0");
			}

			// Pages through the Jira search starting at 0 with JIRA_BATCH_SIZE per page, advancing
			// startAt by the maxResults the server reports. With a total of 120 and a batch of 50,
			// pages start at 0, 50 and 100; on the third, 100+50 >= 120 ends the loop and count
			// becomes 120. Returns true if any issue was stored, even when a later page failed.
			private boolean getIssueListFromJira() {
				System.out.println(parameter);
				RequestCreator requestCreator = new RequestCreator();
				int startAt = 0;
				int maxResult = Constants.JIRA_BATCH_SIZE;
				HashMap<String, String> requestParameter = new HashMap<String, String>();
				requestParameter.put("startAt", startAt + "");
				requestParameter.put("maxResults", maxResult + "");
				requestParameter.put("jql", jql);
				URI uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
				updateProgress(0, 0);
				try {
					while (true) {
						// The URI is rebuilt each pass because requestParameter's startAt changes
						// between pages.
						uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
						MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
						Response responseCreator = requestCreator.sendGET(uri);
						String response = responseCreator.getResponse();
						JSONObject responseObject = new JSONObject(response);
						if (!responseObject.isNull("issues")) {
							JSONArray jiraIssues = responseObject.getJSONArray("issues");
							// Loops to the reported page size rather than the array length; on a
							// short last page getJSONObject throws JSONException past the end, and
							// the break ends the page.
							for (int i = 0; i < (responseObject.getInt("maxResults")); i++) {
								try {
									JSONObject element = new JSONObject();
									element = jiraIssues.getJSONObject(i);
									jiraKeyResponseMap.put(element.getInt("id") + "", element);
								} catch (JSONException jse) {
									break;
								}
							}
						}
						if ((responseObject.getInt("startAt") + responseObject.getInt("maxResults")) >= responseObject
								.getInt("total")) {
							count = responseObject.getInt("total");
							updateMessage(count + " Issues fetched");
							updateProgress(0.5, 1);
							break;
						} else {
							startAt += responseObject.getInt("maxResults");
							// Adds the requested batch size, not the number of issues on the page;
							// the final page replaces count with the total anyway.
							count += maxResult;
							requestParameter.put("startAt", "" + startAt);
							// Integer division halves startAt, so paging fills roughly the first
							// half of the bar; detail batches later report from the half-way
							// point.
							updateProgress((startAt / 2), responseObject.getInt("total"));
							updateMessage(count + " Issues fetched");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					errorInIssueFetch = true;
					MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);
				}
				if (jiraKeyResponseMap.size() != 0) {
					return true;
				} else {
					return false;
				}
			}

			// The body is a JSON array of the stored Jira id strings, for example
			// ["10001","10002"], sent to the exhaustive issue-list endpoint with this service's
			// parameter map as query values.
			private String getIssueListFromQTM() {
				System.out.println(parameter);

				ObjectMapper mapper = new ObjectMapper();
				URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_EXHAUSTIVE_ISSUE_LIST, null, getParameter());
				MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
				RequestCreator requestCreator = new RequestCreator();
				try {
					String request = "";

					request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
					Response responseCreator = requestCreator.sendPOST(uri, request);
					return responseCreator.getResponse();
				} catch (Exception e) {
					errorInIssueFetch = true;
					MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);
					return null;
				}
			}

			// Posts the same id array to the blank-story endpoint and returns its "data" or
			// "result" array. It returns null when neither key is present or the request or parse
			// fails.
			private JSONArray getBlankStorys() {
				ObjectMapper mapper = new ObjectMapper();
				URI uri = Url.getQTMRequestUri(Url.QSC_BLANK_STORY, null, null);
				MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
				RequestCreator requestCreator = new RequestCreator();
				try {
					String request = "";
					request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
					Response responseCreator = requestCreator.sendPOST(uri, request);
					String response = responseCreator.getResponse();

					JSONObject responseObject = new JSONObject(response);
					JSONArray issueArray = null;
					if (!responseObject.isNull("data")) {
						issueArray = responseObject.getJSONArray("data");
					} else if (!responseObject.isNull("result")) {
						issueArray = responseObject.getJSONArray("result");
					}
					return issueArray;
				} catch (Exception e) {
					errorInIssueFetch = true;
					MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);
					return null;
				}
			}

			// Parses every QTM record into an ExportIssue tree. IssueParser fills the two maps:
			// the id-to-instances map and the type-to-ids map. The method then fetches missing
			// details in batches, applies details from the Jira search, logs counts and loads
			// folder paths. It returns the list of top-level trees.
			private ArrayList<ExportIssue> processIssueListResponse(String response) {
				JSONObject jsonResponse = new JSONObject(response);
				JSONArray issueArray = new JSONArray();
				if (!jsonResponse.isNull("data")) {
					issueArray = jsonResponse.getJSONArray("data");
				} else if (!jsonResponse.isNull("result")) {
					issueArray = jsonResponse.getJSONArray("result");
				}
				JSONArray blankStorys = getBlankStorys();
				// Blank stories are appended after the regular issues, so they go through the same
				// parsing and detail mapping.
				if (blankStorys != null) {
					for (int i = 0; i < blankStorys.length(); i++) {
						issueArray.put(blankStorys.getJSONObject(i));
					}
				}
				int issueArrayLength = issueArray.length();
				IssueParser issueParser = new IssueParser();

				HashMap<String, ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap = new HashMap<String, ArrayList<ExportIssue>>();
				HashMap<String, HashSet<String>> issueTypeIssueIdListMap = new HashMap<String, HashSet<String>>();
				HashSet<String> issueList = new HashSet<String>();
				ArrayList<ExportIssue> completeIssueHierarchyList = new ArrayList<ExportIssue>();
				for (int i = 0; i < issueArrayLength; i++) {
					try {
						JSONObject issue = issueArray.getJSONObject(i);
						ExportIssue exportIssue = issueParser.createIssueHierarchy(issue, null,
								uniqIssueIdIssueDetailListMap, issueTypeIssueIdListMap, false);
						// Skips a tree that equals one already in the list, so duplicate records
						// in the QTM response yield a single entry.
						if (!completeIssueHierarchyList.contains(exportIssue)) {
							completeIssueHierarchyList.add(exportIssue);
						}
					} catch (Exception e) {
						errorInIssueFetch = true;
						LogManager.getInstance().writeData("Unable to map issue fields");
						MyLogger.error("Unable to Map issue Fields", e);
						updateMessage("Failed to Export Issues");
						updateProgress((i + 1), issueArrayLength);
					}

				}

				// Every type except step units is queued for Jira detail lookup; step units only
				// contribute to the Test Step count below.
				for (String issueType : issueTypeIssueIdListMap.keySet()) {
					if (!(issueType.equals(Constants.TYPE_STEP_UNIT))) {
						issueList.addAll(issueTypeIssueIdListMap.get(issueType));
					}
				}
				ArrayList<String> issueIdList = new ArrayList<String>();
				HashMap<String, IssueDetailModel> issueDetails = new HashMap<String, IssueDetailModel>();
				int counter = 0;
				GetAllFields getIssueDetailFields = new GetAllFields();
				for (String issueId : issueList) {
					issueIdList.add(issueId);
					counter++;
					// Once JIRA_BATCH_SIZE ids have been collected, ids already held from the
					// search are dropped and only the rest are requested. Progress is (counter +
					// n) / (2n) for n queued ids: with n = 120 and a batch of 50, the first batch
					// reports 170/240.
					if ((counter % Constants.JIRA_BATCH_SIZE) == 0) {
						try {
							issueIdList.removeAll(jiraKeyResponseMap.keySet());
							if (issueIdList.size() > 0) {
								issueDetails = getIssueDetailFields.getFields(issueIdList, jiraKeyResponseMap);
								count += issueIdList.size();
								updateMessage(count + " Issues fetched");
								mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
							}
							updateProgress((counter + issueList.size()), (issueList.size()) * 2);
						} catch (Exception e) {
							errorInIssueFetch = true;
							updateProgress((counter + issueList.size()), (issueList.size()) * 2);
							MyLogger.error("Error", e);
							LogManager.getInstance()
									.writeData("Error in getting issue details from JIRA for issues " + issueIdList.toString());
						}
						// Cleared even after a failed batch, so one bad batch does not carry its
						// ids into the next request.
						issueIdList.clear();
					}
				}
				// Handles the final partial batch left when the id count is not a multiple of
				// JIRA_BATCH_SIZE.
				if (issueIdList.size() > 0) {
					try {
						issueIdList.removeAll(jiraKeyResponseMap.keySet());
						if (issueIdList.size() > 0) {
							issueDetails = getIssueDetailFields.getFields(issueIdList, jiraKeyResponseMap);
							count += issueIdList.size();
							updateMessage(count + " Issues fetched");
							mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
						}
						updateProgress((counter + issueList.size()), (issueList.size()) * 2);
					} catch (Exception e) {
						errorInIssueFetch = true;
						updateProgress((counter + issueList.size()), (issueList.size()) * 2);
						MyLogger.error("Error", e);
						LogManager.getInstance()
								.writeData("Error in getting issue details from JIRA for issues " + issueIdList.toString());
					}
					issueIdList = null;
				}
				// counter is the number of non-step ids queued above, not the number returned by
				// Jira.
				updateMessage(counter + " Issues exported");
				// issueDetails is replaced by the mapping of the Jira search results. The counts
				// below therefore cover only those issues, not the batch-fetched ones.
				issueDetails = getIssueDetailFields.mapper(jiraKeyResponseMap);
				mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);

				// Log
				int testRun = 0;
				int issue = 0;
				int scenarios = 0;
				int actionStep = 0;
				int stepUnit = 0;
				Set<String> keySet = issueDetails.keySet();
				Iterator<String> keySetIterator = keySet.iterator();
				int removedEmptyStories = 0;
				// Action steps and test cases are counted together as Test Case. Any type not
				// matched earlier counts as a Jira issue only if it appears in a parsed tree.
				// Otherwise it is counted as a removed empty story and subtracted from the total.
				while (keySetIterator.hasNext()) {
					String key = keySetIterator.next();
					IssueDetailModel model = issueDetails.get(key);
					if (model.getIssueType().equals(Constants.TYPE_TEST_RUN)) {
						testRun++;
					} else if (model.getIssueType().equals(Constants.TYPE_TEST_SCENARIO)) {
						scenarios++;
					} else if (model.getIssueType().equals(Constants.TYPE_ACTION_STEP)
							|| model.getIssueType().equals(Constants.TYPE_TEST_CASE)) {
						actionStep++;
					} else if (model.getIssueType().equals(Constants.TYPE_STEP_UNIT)
							|| model.getIssueType().equals(Constants.TYPE_TEST_STEP)) {
						stepUnit++;
					} else {
						if (uniqIssueIdIssueDetailListMap.get(key) != null) {
							issue++;
						} else {
							removedEmptyStories++;
						}
					}
				}
				System.out.println("");
				LogManager.getInstance().writeData("Total number of All Issues :" + (issueDetails.size()-removedEmptyStories));
				MyLogger.info("total unique issues : " + (issueDetails.size()));
				LogManager.getInstance().writeData("total number of TestRun :" + testRun);
				MyLogger.info("total number of TestRun :" + testRun);
				LogManager.getInstance().writeData("total number of Jira Issue :" + issue);
				MyLogger.info("total number of stories :" + issue);
				LogManager.getInstance().writeData("total number of Test Scenario :" + scenarios);
				MyLogger.info("total number of Test Scenario :" + scenarios);
				LogManager.getInstance().writeData("total number of Test Case :" + actionStep);
				MyLogger.info("total number of Test Case :" + actionStep);
				// The Test Step total is the size of the step-unit id set built during parsing, or
				// 0 when no step units were seen.
				if(issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT)!=null) {
				LogManager.getInstance()
						.writeData("total number of Test Step :" + issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT).size());
				MyLogger.info(
						"total number of Test Step :" + issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT).size());
				}
				else{
					LogManager.getInstance().writeData("total number of Test  Step : 0");
					MyLogger.info("total number of Test Step : 0");
				}
				
				// For each project id recorded in IssueMapping, fetches the project's folder list
				// and stores each folder id with its "text" path. Responses that report no success
				// are skipped, and an exception affects only that project.
				List<String> projects = IssueMapping.getInstance().getProjectIds();
				if (projects.size() > 0) {
					for (String projectId : projects) {
						try {
							
							HashMap<String, String> param= new HashMap<>();
							param.put("projectId", projectId);
							RequestCreator requestCreator = new RequestCreator();
							Response responseCreator = requestCreator.sendGET(Url.getQTMRequestUri(Url.QSC_GET_ABSOULTE_FOLDER_PATH, null, param));	
							if(responseCreator.getIsSuccess()) {
							JSONObject responseObject = new JSONObject(responseCreator.getResponse());
							JSONArray dataArray = null;
							dataArray = responseObject.getJSONArray("result");
							for (int i = 0; i < dataArray.length(); i++) {
								JSONObject folder = dataArray.getJSONObject(i);
								IssueMapping.getInstance().addIdFolderPath(folder.get("id").toString(), folder.get("text").toString());
							}

						}} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				updateProgress(1, 1);
				return completeIssueHierarchyList;
			}

			// One issue id can appear at several places in the trees, so every ExportIssue
			// instance for that id receives the same fields. Ids with no parsed instance are
			// ignored.
			private void mapIssueDetailsToIssues(HashMap<String, ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap,
					HashMap<String, IssueDetailModel> issueDetails) {
				for (String issueId : issueDetails.keySet()) {
					ArrayList<ExportIssue> exportIssueList = uniqIssueIdIssueDetailListMap.get(issueId);
					if (exportIssueList != null) {
						int exportIssueListLength = exportIssueList.size();
						for (int i = 0; i < exportIssueListLength; i++) {
							ExportIssue issue = exportIssueList.get(i);
							issue.setIssueKey(issueDetails.get(issueId).getIssueKey());
							issue.setSummary(issueDetails.get(issueId).getSummary());
							issue.setDescription(issueDetails.get(issueId).getDescription());
							issue.setComponents(issueDetails.get(issueId).getComponents());
							issue.setAffectsVersion(issueDetails.get(issueId).getVersion());
							issue.setLabels(issueDetails.get(issueId).getLabels());
							issue.setPriority(issueDetails.get(issueId).getPriority());
							issue.setIssueType(issueDetails.get(issueId).getIssueType());
							issue.setFolderIds(issueDetails.get(issueId).getFolderIds());
						}
					}
				}
			}

		};
		// Written when the task object is built, before call() runs on the worker thread, so it
		// appears in the log before any fetch messages.
		LogManager.getInstance().writeData("IssueListIteratorService :-  ExportIssueHelper Exit");
		return task;
	}

	/**
	 * Query values for the QTM issue-list request, read when the task runs.
	 */
	public HashMap<String, String> getParameter() {
		return parameter;
	}

	public void setParameter(HashMap<String, String> parameter) {
		this.parameter = parameter;
	}

	public String getJql() {
		return jql;
	}

	/**
	 * The JQL for the Jira search; it must be set before the service starts.
	 */
	public void setJql(String jql) {
		this.jql = jql;
	}

}
