package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.IssueManager;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up file issues that already exist in Jira by key. For issue types whose reuse action is
 * not "Create New", it binds each row to the existing Jira issue and counts reuses per type.
 * Results go to the shared IssueMapping singleton.
 */
public class IssueReusabilityService extends Service<Boolean>{
	
	
	ProjectDetails srcProjectDetails = null;
	IssueMapping issueMapping = IssueMapping.getInstance();
	ObjectMapper mapper = new ObjectMapper();
	IssueManager issueManager = new IssueManager();
	RequestCreator req = new RequestCreator();
	HashMap<String,String> issueTypeReuseActionMap = new HashMap<String,String>();
	int tcReused = 0;
	int tsReused = 0;
	int storyReused = 0;
	int trReused = 0;
	ArrayList<String> issueTypes = new ArrayList<String>();
	/**
	 * Resets the override lists and the key map on the shared IssueMapping so entries from an
	 * earlier run do not carry over. The action map must hold entries for test case, test
	 * scenario, test run and story, because its lookups are dereferenced directly.
	 */
	public IssueReusabilityService(HashMap<String,String> issueTypeReuseActionMap) {
		
		this.issueTypeReuseActionMap = issueTypeReuseActionMap;
		this.issueMapping.testRunOverrideList = new ArrayList<String>();
		this.issueMapping.testScenarioOverrideList = new ArrayList<String>();
		this.issueMapping.testCaseOverrideList = new ArrayList<String>();
		this.issueMapping.externalIssueOverrideList = new ArrayList<String>();
		
		issueTypes.add(Constants.TYPE_TEST_CASE);
		issueTypes.add(Constants.TYPE_TEST_SCENARIO);
		issueTypes.add(Constants.TYPE_TEST_RUN);
		issueMapping.idKeyMapOfAllIssue = new HashMap<String, String>();
		
	}
	public void setSrcProjectDetails(ProjectDetails SrcProjectDetails){
		this.srcProjectDetails = SrcProjectDetails;
	}
	
	public ProjectDetails getSrcProjectDetails(){
		return this.srcProjectDetails ;
	}
	
	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				
				Map<String, FileRowIssue> issueCollection = issueMapping.getIssueCollectionMap();

				ArrayList<String> issues = new ArrayList<String>();
				
				int count = 0;
				int totalIssues = issueCollection.keySet().size();
								
				// Test steps are never looked up. Any type other than test case, scenario or run
				// follows the story action.
				for (String key : issueCollection.keySet()) {
					
					FileRowIssue issueobj = issueCollection.get(key);
					
					if (!issueobj.getIssueType().equals(Constants.TYPE_TEST_STEP)) {
						if(issueTypes.contains(issueobj.getIssueType())) {
							
							/**
							 * Check user has added some action(i.e Does not select create new) for this issue type while mapping
							 * otherwise use case for testcase/testrun/testscenario will be missed as issue will not be 
							 * created/updated if User has not selected any action for the respective issue type)  
							 */
							if(!issueTypeReuseActionMap.get(issueobj.getIssueType()).equals(Constants.create)) {
								issues.add(key);
								count++;
							}	
						}
						else {
							/**
							 * Story/External is common in case of testcase where user can map
							 */
							if(!issueTypeReuseActionMap.get(Constants.TYPE_STORY).equals(Constants.create)) {
								issues.add(key);
								count++;
							}
						}
						
					}
					// count grows only when a key is queued, so after a flush it stays on the
					// multiple while skipped keys go by. The size check keeps those keys from
					// sending an empty batch. With a batch size of 50, flushes happen after the
					// 50th, 100th and later queued keys.
					if (count % Constants.JIRA_BATCH_SIZE == 0
							&& issues.size() != 0) {
						
						getIssueDetailsFromJira(issues);
						issues = new ArrayList<String>();
						updateProgress(count,totalIssues);
					}
				}
				
				// Sends the remainder that is smaller than a full batch.
				if (issues.size() != 0) {
					getIssueDetailsFromJira(issues);
					updateProgress(totalIssues,totalIssues);
				}
				
				
				//adds stats
				issueMapping.issueReusedMap = new HashMap<String,Integer>();
				issueMapping.issueReusedMap.put(Constants.TYPE_STORY, storyReused);  //externalReusedCount
				issueMapping.issueReusedMap.put(Constants.TYPE_TEST_SCENARIO, tsReused);
				issueMapping.issueReusedMap.put(Constants.TYPE_TEST_CASE, tcReused);
				issueMapping.issueReusedMap.put(Constants.TYPE_TEST_RUN, trReused);
				issueMapping.issueReusedMap.put("Total", tcReused+tsReused+trReused+storyReused);
				
				
				return true;
			}

		};

		return task;
	}
	
	
	/**
	 * Fetches issue type, project and summary for up to one batch of keys with a JQL "issue in
	 * (...)" search. maxResults equals the batch size, so a single page holds the whole batch. An
	 * empty list returns without sending a request.
	 */
	private void getIssueDetailsFromJira(List<String> issueIdList) throws Exception {

		if (issueIdList.size() > 0) {

			String issueIds = String.join(",", issueIdList);

			// create parameter
			String parameters = "{\"jql\": \" issue in ("
					+ issueIds
					+ ")\" ,\"startAt\": 0, \"maxResults\":"
					+ Constants.JIRA_BATCH_SIZE
					+ ", \"fields\": [\"issuetype\",\"project\",\"summary\"]}";

			RequestCreator requestCreator = new RequestCreator();

			String response = "";
			Response responseAllIssue = requestCreator.sendPOST(
					Url.getJiraRequestUriOnly(
							Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, null),
					parameters);
			// Pauses one second after every search, retries included, so N batches take at least N
			// seconds.
			Thread.sleep(1000L);

			if (responseAllIssue.getIsSuccess()) {
				ObjectNode resJson = JsonNodeFactory.instance.objectNode();

				// Get JSON node of body
				resJson = (ObjectNode) mapper.readTree(responseAllIssue
						.getResponse());

				// Get project issues of current project
				ArrayNode issueResponseArray = (ArrayNode) resJson.get("issues");

				// extract project fields
				setIssueMapJira(issueResponseArray);

			} else {
				/*
				 * [ { "errorMessages": [ "The issue key 'GRG-168' for field
				 * 'issue' is invalid." ], "errors": {}, "status": 400 },
				 */
				response = responseAllIssue.getErrorMessage();

				// Jira rejects the whole search when any key in it is invalid. Each message names
				// the bad key between its first two single quotes, so "The issue key 'GRG-168'
				// ..." yields GRG-168. Those keys are removed from the caller's list and the rest
				// is searched again. A failure that names no key of the list is thrown as it is.
				JSONObject responseObject = new JSONObject(response);
				JSONArray ErrorArr = responseObject.getJSONArray("errorMessages");
				int keysBefore = issueIdList.size();
				for (int i = 0; i < ErrorArr.length(); i++) {
					// get id from the error
					String id = ErrorArr.get(i).toString();
					id = id.substring(id.indexOf("'") + 1);
					id = id.substring(0, Math.max(id.indexOf("'"), 0));
					issueIdList.remove(id);
				}
				if (issueIdList.size() == keysBefore) {
					throw new Exception(response);
				}
				getIssueDetailsFromJira(issueIdList);
			}
			MyLogger.debug("Url : "+ Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS,null,null).toString());
			MyLogger.debug("Parameters : "+parameters);

		}

	}
	
	
	/**
	 * Binds each returned issue to its file row by key. Reuse requires the file issue type to
	 * equal the Jira issue type name. A type mismatch or a key not in the file is only logged.
	 */
	private void setIssueMapJira(ArrayNode issueResponseArray) {
		Iterator<JsonNode> elementsIterator = issueResponseArray.elements();
		Map<String, FileRowIssue> issueCollection = issueMapping.getIssueCollectionMap();
		RequestCreator req = new RequestCreator();
		
		while (elementsIterator.hasNext()) {
			JsonNode issueJson = elementsIterator.next();
			//get issue data from file
			FileRowIssue issueobj = issueCollection.get(issueJson.get("key").asText());
			
			if(issueobj != null) {
				
					String fileIssueType = issueobj.getIssueType();
					String jsonIssueType = issueJson.get("fields").get("issuetype").get("name").asText();
					String projectId = issueJson.get("fields").get("project").get("id").asText();
					
					String jiraSummary = issueJson.get("fields").get("summary").asText();
					String fileSummary = issueobj.getSummary();
					
					if(fileIssueType.equals(Constants.TYPE_TEST_RUN) && fileIssueType.equals(jsonIssueType)) {
						
						if(!issueTypeReuseActionMap.get(Constants.TYPE_TEST_RUN).equals(Constants.create)) {
							
							//Make issue as reused Add issue in corresponding list of testrun,tcs,tss,story etc
							issueobj.setJiraIssueId(issueJson.get("id").asText());
							issueobj.setJiraIssueKey(issueJson.get("key").asText());
							issueobj.setJiraProjectId(projectId);
							
							// also take care evaluted issue
							if(fileSummary != null &&  !fileSummary.equals(jiraSummary) ) {
								issueobj.setSummaryChanged(true);
							}
							
							// "Replace all with" also records the Jira numeric id, not the key, in
							// this type's override list.
							if(issueTypeReuseActionMap.get(Constants.TYPE_TEST_RUN).equals(Constants.override)) {
								issueMapping.testRunOverrideList.add(issueJson.get("id").asText());
							}
							trReused++;
							
						}
					}
					else if(fileIssueType.equals(Constants.TYPE_TEST_SCENARIO) && fileIssueType.equals(jsonIssueType)) {
						
						if(!issueTypeReuseActionMap.get(Constants.TYPE_TEST_SCENARIO).equals(Constants.create)) {
							
							//Issue is reused
							issueobj.setJiraIssueId(issueJson.get("id").asText());
							issueobj.setJiraIssueKey(issueJson.get("key").asText());
							issueobj.setJiraProjectId(projectId);
							
							// also take care evaluted issue
							if(fileSummary != null &&  !fileSummary.equals(jiraSummary) ) {
								issueobj.setSummaryChanged(true);
							}
							
							if(issueTypeReuseActionMap.get(Constants.TYPE_TEST_SCENARIO).equals(Constants.override)) {
								issueMapping.testScenarioOverrideList.add(issueJson.get("id").asText());
							}
							tsReused++;
						}
					}
					//if issue type is test case
					else if(fileIssueType.equals(Constants.TYPE_TEST_CASE) && fileIssueType.equals(jsonIssueType)) {
						
						//If user does not need to create new testcase and want to use existing one then check for reuse implementation
						if(!issueTypeReuseActionMap.get(Constants.TYPE_TEST_CASE).equals(Constants.create)) {
							
							//Issue is reused
							issueobj.setJiraIssueId(issueJson.get("id").asText());
							issueobj.setJiraIssueKey(issueJson.get("key").asText());
							issueobj.setJiraProjectId(projectId);
							
							// also take care evaluted issue
							if(fileSummary != null && !fileSummary.equals(jiraSummary) ) {
								issueobj.setSummaryChanged(true);
							}
							
							if(issueTypeReuseActionMap.get(Constants.TYPE_TEST_CASE).equals(Constants.override)) {
								issueMapping.testCaseOverrideList.add(issueJson.get("id").asText());
							}
							tcReused++;
						}
					}else if(!fileIssueType.equals(Constants.TYPE_TEST_STEP) &&
							!issueTypes.contains(fileIssueType) && fileIssueType.equals(jsonIssueType)) {
						
						// Every non-step type outside test case, scenario and run is governed by
						// the story action and counted as a story reuse.
						if(!issueTypeReuseActionMap.get(Constants.TYPE_STORY).equals(Constants.create)) {
							
							//Issue is reused
							issueobj.setJiraIssueId(issueJson.get("id").asText());
							issueobj.setJiraIssueKey(issueJson.get("key").asText());
							issueobj.setJiraProjectId(projectId);

							// also take care evaluted issue
							if(fileSummary != null && !fileSummary.equals(jiraSummary) ) {
								issueobj.setSummaryChanged(true);
							}
							
							if(issueTypeReuseActionMap.get(Constants.TYPE_STORY).equals(Constants.override)) {
								issueMapping.externalIssueOverrideList.add(issueJson.get("id").asText());
							}
							
							storyReused++;
						}
					}
					else{
						MyLogger.debug("1)WHY THIS IS MISSING????"+issueJson.get("key").asText());
					}
				
			}
			else{
				MyLogger.debug("2)WHY THIS IS MISSING????"+issueJson.get("key").asText());
			}
		} // end while
	}
	
}
