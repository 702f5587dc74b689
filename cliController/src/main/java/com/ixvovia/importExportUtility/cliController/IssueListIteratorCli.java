/*
 * Exports issues for a query by paging issue JSON from the issue tracker, sending the collected
 * ids to a hierarchy service, and turning the returned tree plus blank stories into ExportIssue
 * objects. exportIssues drives the order: getIssueListFromJira fills jiraKeyResponseMap,
 * getIssueListFromQTM posts its keys, and processIssueListResponse parses the tree. It then
 * fetches details for ids not already held, copies them onto the issues, logs a per-type summary
 * and loads folder paths into IssueMapping. State is shared through instance fields, so one
 * instance serves one export; errorInIssueFetch records any failure met on the way.
 */
package com.ixvovia.importExportUtility.cliController;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.IssueDetailModel;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserInfo;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to export issues data from JIRA and QSC
 * Steps:
 * 1. Fetch issues from JIRA using the rest api in a map jiraKeyResponseMap (issueId->issue json)
 * 2. Send post request to QSC to get the issue hierarchy for those issue ids, along with blank stories
 * 3. Fetch details of the remaining issue ids from JIRA and add them to the issues in uniqIssueIdIssueDetailListMap
 * 4. Print the export summary on console terminal and write it to the log file
 *
 */
public class IssueListIteratorCli {

	/**
	 * Query parameters for the hierarchy request; getIssueListFromQTM adds "projectId" to this
	 * map, so a map passed to setParameter is changed in place.
	 */
	private HashMap<String, String> parameter = new HashMap<String, String>();
	private LogManager logManager = LogManager.getInstance();
	/**
	 * Set to true by any failed request or parse step; this class never resets it, so callers can
	 * read it after exportIssues to tell a partial export from a full one.
	 */
	public boolean errorInIssueFetch = false;
	/**
	 * Issue JSON from the query, keyed by numeric issue id as a string; its keys form the request
	 * body for both hierarchy calls and mark ids whose details need no second fetch.
	 */
	private HashMap<String, JSONObject> jiraKeyResponseMap = new HashMap<String, JSONObject>();
	UserInfo userInfo = UserInfo.getInstance();
	String jql ="";
	/**
	 * Running total printed as progress, covering both the paged query and the later detail
	 * batches.
	 */
	int count = 0;
	
	/**
	 *
	 * This method fetches the issue list from JIRA & QSC.
	 * 
	 * returns : list of issues from jira and QSC 
	 * 
	 */
	public ArrayList<ExportIssue> exportIssues(String jql) throws Exception {
		// The query is stored first because getIssueListFromJira reads it from the field rather
		// than taking it as an argument.
		this.jql =jql;
		MyLogger.debug("IssueListIteratorService :-  ExportIssueHelper Entry");
		logManager.writeData("Fetching issue list from Qtm");
		MyLogger.info("Fetching issue list from Qtm connect");
		MyLogger.debug("Entry:: issueListIterator");
		
		// Callers get null when the query yields no issues, when the hierarchy call fails, or when
		// its "data" or "result" array is empty.
		Boolean jiraIssuesFound = getIssueListFromJira();
		if(jiraIssuesFound){
		String response = getIssueListFromQTM();
		if (response == null) {
			System.out.println("Unable to export issues");
			return null;
		}

		// The body is parsed here only to detect an empty result; processIssueListResponse parses
		// the same string again.
		JSONObject responseObject = new JSONObject(response);
		JSONArray dataArray = null;

		// The service may return its array under "data" or under "result"; "data" is checked
		// first, and if neither is present processing goes on with an empty array.
		if (!(responseObject.isNull("data"))) {
			dataArray = responseObject.getJSONArray("data");

			if (dataArray == null || dataArray.length() == 0) {
				System.out.println(" No issues exported");
				return null;
			}

		} else if (!(responseObject.isNull("result"))) {
			dataArray = responseObject.getJSONArray("result");

			if (dataArray == null || dataArray.length() == 0) {
				System.out.println(" No issues exported");
				return null;
			}
		}
		// Blank stories are fetched inside processIssueListResponse, so they are only considered
		// when the hierarchy array was non-empty.
		return processIssueListResponse(response);
		}else {
			return null;
		}

	}
	
	/**
	 * Writes the same summary lines as processIssueListResponse, each with a count of zero.
	 */
	void printEmptyLog(){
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

	/**
	 *
	 * This method fetches the list of issues present in JIRA.
	 * 
	 * 
	 */
	private boolean getIssueListFromJira() {
		
		System.out.println(parameter);

		RequestCreator requestCreator = new RequestCreator();
		Response responseCreator;
		int startAt = 0;
		// The requested page size; the server may return a different maxResults, which is what the
		// loop uses to advance.
		int maxResult = Constants.JIRA_BATCH_SIZE;

		HashMap<String, String> requestParameter = new HashMap<String, String>();
		requestParameter.put("startAt", startAt+"");
		requestParameter.put("maxResults", maxResult+"");
		requestParameter.put("jql", jql);
		URI uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);

		while (true) {
			uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
			MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
			try {

				responseCreator = requestCreator.sendGET(uri);
				String response = responseCreator.getResponse();

				JSONObject responseObject = new JSONObject(response);

				if (!(responseObject.isNull("issues"))) {
					JSONArray jiraIssues = responseObject.getJSONArray("issues");
					// Loops up to the page's reported maxResults; on a short last page
					// getJSONObject throws past the array end and the break ends the page early.
					for (int i = 0; i < responseObject.getInt("maxResults"); i++) {
						try {
							JSONObject element = new JSONObject();
							element = jiraIssues.getJSONObject(i);
							// Re-keying by id means an issue seen on two pages is stored only
							// once.
							jiraKeyResponseMap.put(element.getInt("id") + "", element);
						} catch (JSONException jse) {
							break;
						}
					}
				}
				// Stops once startAt plus page size reaches the total; with total 250 and pages of
				// 100 the calls start at 0, 100 and 200, and 200 + 100 >= 250 ends the loop.
				if ((responseObject.getInt("startAt") + responseObject.getInt("maxResults")) >= responseObject
						.getInt("total")) {
					// On the last page count is set to the exact total, so the printed progress
					// goes 100, 200, then 250 in that example.
					count = responseObject.getInt("total");
					System.out.println(count + " Issues fetched");
					break;
				} else {
					// Advances by the server's maxResults, while count below adds the requested
					// size, so the progress figure can differ from the real offset.
					startAt = startAt + responseObject.getInt("maxResults");
					count =count + maxResult;
					requestParameter.put("startAt", startAt + "");
					
					System.out.println(count+ " Issues fetched");
				}
			} catch (Exception e) {
				// A failed page ends paging but keeps the issues already collected, so the export
				// continues with a partial set.
				e.printStackTrace();
				errorInIssueFetch = true;
				MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);

				break;
			}
		}

		// Returns true when at least one issue was collected, even if a later page failed.
		if (jiraKeyResponseMap.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * This method fetches the list of issues present in QSC.
	 * 
	 * returns : String response
	 * 
	 */
	private String getIssueListFromQTM() {
		
		System.out.println(parameter);

		UserInfo userInfo = UserInfo.getInstance();
		String projectId = userInfo.getProjectId();
		// The current project id is written into the shared parameter map before the URI is built
		// from it.
		parameter.put("projectId", projectId);
		ObjectMapper mapper = new ObjectMapper();
		URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_EXHAUSTIVE_ISSUE_LIST, null, getParameter());
		MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
		RequestCreator requestCreator = new RequestCreator();
		Response responseCreator;

		try {
			String request = "";
			// The body is a JSON array of the issue id strings gathered from the query.
			request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
		   responseCreator = requestCreator.sendPOST(uri, request);
			return responseCreator.getResponse();

		} catch (Exception e) {
			// Any failure, including serialising the ids, yields null, which exportIssues reports
			// as "Unable to export issues".
			errorInIssueFetch = true;
			MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);
			
		}
		return null;
		
	}
	
	
	/**
	 *
	 * This method fetches the list of issues which does not have any entity.
	 * 
	 * returns : JSONArray of issues from the QSC response
	 * 
	 */
	private JSONArray getBlankStorys() {
		ObjectMapper mapper = new ObjectMapper();
		URI uri = Url.getQTMRequestUri(Url.QSC_BLANK_STORY, null, null);
		MyLogger.debug(" restApiGetExhaustiveIssueList Url:: " + uri);
		RequestCreator requestCreator = new RequestCreator();
		Response responseCreator;

		try {
			String request = "";
			// Posts the same id array as getIssueListFromQTM, so blank stories are limited to the
			// queried issues.
			request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
			responseCreator = requestCreator.sendPOST(uri, request);
			String response = responseCreator.getResponse();
			JSONObject responseObject = new JSONObject(response);
			
			JSONArray dataArray = null;

			if (!(responseObject.isNull("data"))) {
				dataArray = responseObject.getJSONArray("data");

			} else if (!(responseObject.isNull("result"))) {
				dataArray = responseObject.getJSONArray("result");

			}
			// Returns null when the body has neither "data" nor "result" or when the request
			// fails; the caller then appends nothing.
			return dataArray;

		} catch (Exception e) {
			errorInIssueFetch = true;
			MyLogger.debug(" failed to fetch data issue list from Url:: " + uri);
		}
		return null;
	}
	/**
	 *
	 * This method processes the response of JIRA and QSC.
	 * 
	 * returns : List of issues from JIRA and QSC
	 * 
	 */
	private ArrayList<ExportIssue> processIssueListResponse(String response) {
		// Takes the array from "data" or else "result", matching exportIssues; it stays empty if
		// neither is present.
		JSONObject jsonResponse = new JSONObject(response);

		JSONArray issueArray = new JSONArray();

		if (!(jsonResponse.isNull("data"))) {
			issueArray = jsonResponse.getJSONArray("data");

		} else if (!(jsonResponse.isNull("result"))) {
			issueArray = jsonResponse.getJSONArray("result");

		}
		// Blank stories are appended after the hierarchy entries and parsed by the same loop
		// below.
		JSONArray blankStorys = getBlankStorys();
		if(blankStorys != null){
			for(int i =0;i<blankStorys.length();i++){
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
				// The two maps passed in are read after this loop as the id-to-issues index and
				// the type-to-ids index, so they must be shared across all iterations.
				ExportIssue exportIssue = issueParser.createIssueHierarchy(issue, null, uniqIssueIdIssueDetailListMap,
						issueTypeIssueIdListMap, false);
				// Skips an issue equal to one already in the result list, going by ExportIssue's
				// equality.
				if (!completeIssueHierarchyList.contains(exportIssue)) {
					completeIssueHierarchyList.add(exportIssue);
				}

			} catch (Exception e) {
				// A bad entry is flagged and skipped so the remaining entries are still parsed.
				errorInIssueFetch = true;
				LogManager.getInstance().writeData("Unable to map issue fields");
				System.out.println("Failed to Export Issues");

			}
		}

		// Ids of every type except TYPE_STEP_UNIT are collected for the detail fetch; being a set,
		// each id is queued once.
		for (String issueType : issueTypeIssueIdListMap.keySet()) {
			if (!issueType.equals(Constants.TYPE_STEP_UNIT)) {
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
			// Sends a batch each time JIRA_BATCH_SIZE ids have been queued; with a size of 100 and
			// 250 ids, batches go at 100 and 200 and the last 50 are sent after the loop.
			if (counter % Constants.JIRA_BATCH_SIZE == 0) {
				try {
					// Ids already fetched by the query are dropped, so only new ids are requested
					// and added to count.
					issueIdList.removeAll(jiraKeyResponseMap.keySet());
					if ( issueIdList.size() > 0) {
						issueDetails = getIssueDetailFields.getFields(issueIdList,jiraKeyResponseMap);
						count = count + issueIdList.size();
						System.out.println(count + " Issues fetched");
						mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
					}
				} catch (Exception e) {
					errorInIssueFetch = true;
					MyLogger.error("Error",e);
					LogManager.getInstance()
							.writeData("Error in getting issue details from JIRA for issues " + issueIdList.toString());
					
				}
				// The batch is cleared even after a failure, so each batch is tried only once.
				issueIdList.clear();

			}
		}

		// Sends the remainder that did not fill a whole batch.
		if (issueIdList.size() > 0) {
			try {
				issueIdList.removeAll(jiraKeyResponseMap.keySet());
				if ( issueIdList.size() > 0) {
					issueDetails = getIssueDetailFields.getFields(issueIdList, jiraKeyResponseMap);
					count = count + issueIdList.size();
					System.out.println(count + " Issues fetched");
				mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
				}
			} catch (Exception e) {
				errorInIssueFetch = true;
				
				e.printStackTrace();
			}
			issueIdList = null;

		}
		// counter counts every queued id, including those already fetched, so it can be larger
		// than the ids fetched here.
		System.out.println(counter + " Issues exported");
		// For Stories

		issueDetails = getIssueDetailFields.mapper(jiraKeyResponseMap);
		mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);

		
		
		int testRun = 0;
		int issue =0;
		int scenarios = 0;
		int actionStep = 0;
		int stepUnit = 0;

		Set<String> keySet = issueDetails.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		int removedEmptyStories = 0;
		while (keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			IssueDetailModel model = issueDetails.get(key);
			if (model.getIssueType().equals(Constants.TYPE_TEST_RUN)) {
				testRun++;
			}else if (model.getIssueType().equals(Constants.TYPE_TEST_SCENARIO)) {
				scenarios++;
			}else if (model.getIssueType().equals(Constants.TYPE_ACTION_STEP) || model.getIssueType().equals(Constants.TYPE_TEST_CASE)) {
				actionStep++;
			}else if (model.getIssueType().equals(Constants.TYPE_STEP_UNIT) || model.getIssueType().equals(Constants.TYPE_TEST_STEP)) {
				stepUnit++;
			}else{
				// An id of any other type counts as a story only if some ExportIssue was
				// registered under it; the rest are excluded from the logged total.
				if(uniqIssueIdIssueDetailListMap.get(key)!=null){
					issue++; // For Stories
				}else
					removedEmptyStories++;
			}
		}
		System.out.println("");
		// With 10 detail entries of which 2 are stories without issues, the logged total is 8,
		// while the debug line logs all 10.
		LogManager.getInstance().writeData("Total number of All Issues :"+(issueDetails.size() - removedEmptyStories));
		MyLogger.info("total unique issues : " + issueDetails.size());
		LogManager.getInstance().writeData("total number of TestRun :"+ testRun);
		MyLogger.info("total number of TestRun :"+ testRun);
		LogManager.getInstance().writeData("total number of Jira Issue :"+ (issue));
		MyLogger.info("total number of stories :" + issue);
		LogManager.getInstance().writeData("total number of Test Scenario :"+ scenarios);
		MyLogger.info("total number of Test Scenario :" + scenarios);
		LogManager.getInstance().writeData("total number of Test Case :"+ actionStep);
		MyLogger.info("total number of Test Case :" + actionStep);
		// The Test Step figure comes from the type-to-ids index rather than from issueDetails,
		// because step units were never queued for a detail fetch.
		if(issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT) != null){
			LogManager.getInstance().writeData("total number of Test Step :"+ (issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT)).size());
			MyLogger.info("total number of Test Step :" + (issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT)).size());
		}else{
			LogManager.getInstance().writeData("total number of Test  Step : 0");
			MyLogger.info("total number of Test Step : 0");
		}
		// Folder paths are loaded for every project id held by IssueMapping; a failed project is
		// printed and skipped without setting errorInIssueFetch.
		List<String> projects = IssueMapping.getInstance().getProjectIds();
		if(projects.size()>0){
			for (String projectId : projects) {
				try {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("projectId", projectId);
					RequestCreator requestCreator = new RequestCreator();
					Response responseCreator;
					responseCreator = requestCreator
							.sendGET(Url.getQTMRequestUri(Url.QSC_GET_ABSOULTE_FOLDER_PATH, null, param));
					if (responseCreator.getIsSuccess()) {
						JSONObject responseObject = new JSONObject(responseCreator.getResponse());
						JSONArray dataArray = null;
						dataArray = responseObject.getJSONArray("result");
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject folder = dataArray.getJSONObject(i);
							// Registers each folder's id with its "text" path in IssueMapping.
							IssueMapping.getInstance().addIdFolderPath(folder.get("id").toString(), folder.get("text").toString());
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Both branches return the same list; the folder lookup only adds to IssueMapping.
			return completeIssueHierarchyList;
		} else {
			return completeIssueHierarchyList;
		}
	}

	/**
	 *
	 * This method maps IssueDetails to issuelist.
	 * 
	 * 
	 */
	private void mapIssueDetailsToIssues(HashMap<String, ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap,
			HashMap<String, IssueDetailModel> issueDetails) {
		// Copies the fetched fields onto every ExportIssue registered under each id, since one
		// issue can appear at several places in the hierarchy.
		for (String issueId : issueDetails.keySet()) {
			ArrayList<ExportIssue> exportIssueList = uniqIssueIdIssueDetailListMap.get(issueId);
			// Ids with details but no registered ExportIssue are skipped.
			if(exportIssueList != null){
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

	public HashMap<String, String> getParameter() {
		return parameter;
	}

	/**
	 * The map is kept as given, not copied, and getIssueListFromQTM adds "projectId" to it.
	 */
	public void setParameter(HashMap<String, String> parameter) {
		this.parameter = parameter;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

}
