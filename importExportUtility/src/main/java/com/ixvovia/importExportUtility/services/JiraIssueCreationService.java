/*
 * Creates the imported rows as Jira issues in bulk and then pushes the related data to the QTM
 * endpoints, running as a JavaFX background Service. The task's call method does the phases in
 * order: bulk issue creation (with summary updates for reused issues), asset sync and folder sync
 * on cloud, association-override removals, three parent/child association passes, and bulk
 * step-unit creation. Each phase reads its maps from the IssueMapping singleton and writes Jira
 * ids back into the shared FileRowIssue objects, and later phases use those ids. The private
 * helpers batch requests and map responses back to rows. Failures do not stop the run; they set
 * "flag" to false on the caller-supplied errorFlagObj.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.IssueManager;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.IssueModel.Issue;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.QTMIssue;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class JiraIssueCreationService extends Service<Boolean> {
	
	/**
	 * Must be set through setSrcProjectDetails before the service starts, because the task reads
	 * its key and id for every issue, sync and association request.
	 */
	ProjectDetails srcProjectDetails=null;
	IssueMapping issueMapping=IssueMapping.getInstance();
	ObjectMapper mapper=new ObjectMapper();
	IssueManager issueManager=new IssueManager();
	RequestCreator req=new RequestCreator();
	/**
	 * Shared with the caller; any failed request, bad response or thrown error sets its "flag"
	 * field to false, while the task itself still returns true.
	 */
	ObjectNode errorFlagObj;
	/**
	 * Jira keys whose summary PUT failed; the task logs this list after the issue-creation phase
	 * and then clears it.
	 */
	List<String> failedSummaryUpdateList = new ArrayList<String>();
	
	
	public JiraIssueCreationService(ObjectNode errorFlagObj) {
		this.errorFlagObj=errorFlagObj;
	}
	public void setSrcProjectDetails(ProjectDetails SrcProjectDetails)	{
		this.srcProjectDetails=SrcProjectDetails;
	}
	
	public ProjectDetails getSrcProjectDetails(){
		return srcProjectDetails;
	}

	/**
	 * Per-type creation counters, incremented only through increaseCounters and written to the log
	 * at the end of the task.
	 */
	int storyCreated=0;
	int scenarioCreated=0;
	int actionStepCreated=0;
	int testRuncreated=0;
	int stepUnitCreated=0;
	/**
	 * JavaFX calls createTask on each start, and call runs off the UI thread; updateProgress and
	 * updateMessage are how it reports to bound UI controls.
	 */
	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				 
				Map<String, CustomFields> customFields=issueMapping.getIssueMappedCustomFields();
				LogManager.getInstance().writeData("Creating Issues...");
				
				MyLogger.debug("ENTRY :: Issue Creation Process Start.");
				int completedProcess=0;
				// The base of 3 covers the three association passes, each of which adds one to
				// completedProcess after it runs.
				int totalProcess=3;
				int issueCreated=0;
				Map<String, FileRowIssue> issueCollection=issueMapping.getIssueCollectionMap();
				// Two units per issue because the non-flushing branch of the issue loop advances
				// completedProcess twice for each row.
				totalProcess += 2*issueCollection.size();
				// Each override id counts one unit, matching how sendPostRequest advances progress
				// by the number of ids it sends.
				totalProcess += issueMapping.testCaseOverrideList.size() + issueMapping.testScenarioOverrideList.size() + issueMapping.testRunOverrideList.size() + issueMapping.externalIssueOverrideList.size();
				Map<String, ArrayList<String>> actionStepStepUnitMap=issueMapping.getactionStepStepunitMap();
				// One unit per action-step key, added once for each key in the step-unit loop.
				totalProcess += actionStepStepUnitMap.size();
				totalProcess += issueMapping.getTestCaseCollectionWithfolderOnlyMap().size();
				if(Url.isCloud()) {
					// On cloud every issue counts once more for the asset sync, although only the
					// test case, scenario and run rows that were not reused are actually sent
					// there.
					totalProcess += issueMapping.getIssueCollectionMap().size();
				}
				updateProgress(completedProcess, totalProcess);
				int bulkCount=1;
				ArrayNode issueArray		 			= JsonNodeFactory.instance.arrayNode();
				ArrayList<String> fileRowIds	 		= new ArrayList<String>();
				ObjectNode requestJson					= JsonNodeFactory.instance.objectNode();
				MyLogger.debug("START :: ISSUE_CREATION");
				updateMessage("Creating Issues.");
				// startIndex and endIndex hold the file row range of the current batch for error
				// messages; after each flush the flag makes the next row become the new start.
				Boolean resetStartflag=false;
				String startIndex="1",endIndex="";
				
				// Rows with no Jira id or key are buffered into a bulk create; rows that already
				// have one are marked reused and only get a summary update.
				for(String key:issueCollection.keySet()) {
					
					FileRowIssue issueobj=issueCollection.get(key);
					if(resetStartflag) {
						startIndex=issueobj.getRowId();
						resetStartflag=false;
					}
					
					// With a batch size of 3, the first two new rows raise bulkCount from 1 to 3,
					// so the third row lands here, is added and the three are sent. Reused rows do
					// not advance bulkCount, but if one lands here the batch is still sent.
					if(bulkCount == Constants.JIRA_ISSUE_BETCH){
						ObjectNode issueJson 	= JsonNodeFactory.instance.objectNode();
						completedProcess++;
						// In this branch prepareIssue runs only for rows that will be created.
						if(issueobj.getJiraIssueId()==null && issueobj.getJiraIssueKey()==null) {
							Issue issue = issueManager.prepareIssue(issueobj, srcProjectDetails.getKey(),customFields);
							issueJson.set("fields", mapper.convertValue(issue.getFields(), JsonNode.class));
							issueArray.add(issueJson);
							fileRowIds.add(issueobj.getIssueId());
						} else {
							issueobj.setReused(true);
							if(issueobj.isSummaryChanged())
							{
								updateSummary(issueobj);
							}
						}
						// Built as {"issueUpdates":[{"fields":{...}},...]}; an empty array is
						// still sent when the triggering row was reused and nothing else was
						// buffered.
						requestJson.set("issueUpdates", issueArray);
						String request = mapper.writeValueAsString(requestJson);
						endIndex=issueobj.getRowId();
						resetStartflag=true;
						// Waits two seconds before every bulk POST, so requests reach the Jira
						// endpoint at least that far apart.
						Thread.sleep(2000L);
						Response response = req.sendPOST(Url.getJiraRequestUriOnly(Url.JIRA_BULK_ISSUE, null, null), request);
						if(response.getIsSuccess())
						{
							
							updateProgress(completedProcess, totalProcess);
							ArrayNode issueResponseArray     	= JsonNodeFactory.instance.arrayNode();
							ArrayNode issueResponseErrorArray       	= JsonNodeFactory.instance.arrayNode();
							ObjectNode resJson 					= JsonNodeFactory.instance.objectNode();
							// A successful reply has an "issues" array of the created issues and
							// an "errors" array; Jira ids are written back only when errors is
							// empty.
							resJson 							= (ObjectNode) mapper.readTree(response.getResponse());
							issueResponseArray 					= (ArrayNode) resJson.get("issues");
							issueResponseErrorArray                             = (ArrayNode) resJson.get("errors");
							// When the reply reports errors, the created count still grows by the
							// issues returned, but this batch's rows get no Jira ids, so later
							// phases skip them.
							if(issueResponseErrorArray.size()>0) {
								issueCreated += issueResponseArray.size();
								MyLogger.debug(resJson.toString());
								errorFlagObj.put("flag", false);
								MyLogger.debug("ERROR :: BULK ISSUE CREATION BETWEEN "+startIndex+" to "+endIndex);
								LogManager.getInstance().writeData("ERROR :: BulkIssue Creation Failed due to "+issueResponseErrorArray.get(0).get("elementErrors"));
							}
							else {
								issueCreated += issueResponseArray.size();
								setIssueMapJira(fileRowIds,issueResponseArray,srcProjectDetails.getId());
							}
						} else {
							ArrayNode issueResponseErrorArray       	= JsonNodeFactory.instance.arrayNode();
							ObjectNode resJson 					= JsonNodeFactory.instance.objectNode();
							// The error body has to parse as a JSON object with a non-empty
							// "errors" array, because the first entry's elementErrors goes into
							// the log.
							resJson 							= (ObjectNode) mapper.readTree(response.getErrorMessage());
							issueResponseErrorArray                             = (ArrayNode) resJson.get("errors");
							MyLogger.debug(resJson.toString());
							LogManager.getInstance().writeData("ERROR :: BULK ISSUE CREATION BETWEEN "+startIndex+" to "+endIndex);
							LogManager.getInstance().writeData("ERROR :: BulkIssue Creation Failed due to "+issueResponseErrorArray.get(0).get("elementErrors"));
							errorFlagObj.put("flag", false);
						}
						// Buffers are replaced, not cleared, so the next batch starts empty
						// whatever the outcome of this one.
						issueArray		 		= JsonNodeFactory.instance.arrayNode();
						requestJson				= JsonNodeFactory.instance.objectNode();
						fileRowIds	 			= new ArrayList<String>();
						bulkCount=1;
					} else {
						completedProcess++;
						endIndex=issueobj.getRowId();
						ObjectNode issueJson 	= JsonNodeFactory.instance.objectNode();
						Issue issue = issueManager.prepareIssue(issueobj, srcProjectDetails.getKey(),customFields);
						// Only new rows raise bulkCount, so a batch holds up to the batch size of
						// rows to be created, however many reused rows lie between them.
						if(issueobj.getJiraIssueId() == null && issueobj.getJiraIssueKey()==null) {
							issueJson.set("fields", mapper.convertValue(issue.getFields(), JsonNode.class));
							issueArray.add(issueJson);
							fileRowIds.add(issueobj.getIssueId());
							bulkCount++;
						} else {
							issueobj.setReused(true);
							if(issueobj.isSummaryChanged())
							{
								updateSummary(issueobj);
							}
						}
						// Second increment for this row, matching the two units per issue in
						// totalProcess.
						completedProcess++;
						updateProgress(completedProcess, totalProcess);
					}
				}
				// Sends the trailing partial batch left after the loop; its error text names the
				// range from startIndex to the end.
				if(issueArray.size()>0) {
					requestJson.set("issueUpdates", issueArray);
					String request = mapper.writeValueAsString(requestJson);
					Thread.sleep(2000L);
					Response response = req.sendPOST(Url.getJiraRequestUriOnly(Url.JIRA_BULK_ISSUE, null, null), request);
					if(response.getIsSuccess())
					{
						updateProgress(completedProcess, totalProcess);
						ArrayNode issueResponseArray     	= JsonNodeFactory.instance.arrayNode();
						ArrayNode issueResponseErrorArray       	= JsonNodeFactory.instance.arrayNode();
						ObjectNode resJson 					= JsonNodeFactory.instance.objectNode();
						resJson 							= (ObjectNode) mapper.readTree(response.getResponse());
						issueResponseArray 					= (ArrayNode) resJson.get("issues");
						issueResponseErrorArray =	(ArrayNode) resJson.get("errors");
						if(issueResponseErrorArray.size()>0) {
							issueCreated += issueResponseArray.size();
							errorFlagObj.put("flag", false);
							LogManager.getInstance().writeData("ERROR :: BULK ISSUE CREATION BETWEEN "+startIndex+" to end of issue");
							LogManager.getInstance().writeData("ERROR :: BulkIssue Creation Failed due to "+issueResponseErrorArray.get(0).get("elementErrors"));
						}
						else {
							// On success the created count uses the request size, and
							// setIssueMapJira pairs the returned issues with fileRowIds by
							// position.
							issueCreated += issueArray.size();
							setIssueMapJira(fileRowIds,issueResponseArray,srcProjectDetails.getId());
						}
					} else {
						ArrayNode issueResponseErrorArray       	= JsonNodeFactory.instance.arrayNode();
						ObjectNode resJson 					= JsonNodeFactory.instance.objectNode();
						resJson 							= (ObjectNode) mapper.readTree(response.getErrorMessage());
						issueResponseErrorArray                             = (ArrayNode) resJson.get("errors");
						errorFlagObj.put("flag", false);
						MyLogger.debug(resJson.toString());
						LogManager.getInstance().writeData("ERROR :: BULK ISSUE CREATION BETWEEN "+startIndex+" to "+endIndex);
						LogManager.getInstance().writeData("ERROR :: BulkIssue Creation Failed due to "+issueResponseErrorArray.get(0).get("elementErrors"));
					}
					
				}
				// Summary failures are reported only once, after the whole issue phase, so the
				// list must be filled before this point.
				if(failedSummaryUpdateList.size() != 0) {
					LogManager.getInstance().writeData("Failed to update summary of issues : "+failedSummaryUpdateList);
					failedSummaryUpdateList.clear();
				}
				
				
				if(Url.isCloud()) {
					bulkCount=1;
					updateMessage("Syncing Assets.");
					Map<String, FileRowIssue> allIssueCollection=issueMapping.getIssueCollectionMap();
					ArrayList<QTMIssue> issues = new ArrayList<QTMIssue>();
					for(String key:allIssueCollection.keySet()) {
						FileRowIssue issue = issueMapping.getIssueCollectionMap().get(key);
						// Only test cases, scenarios and test runs that were created in this run
						// are synced; rows without a Jira id or with the reused mark are left out.
						if((issue.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_CASE) || issue.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO) || issue.getIssueType().equalsIgnoreCase(Constants.TYPE_TEST_RUN))  && issue.getJiraIssueId()!=null && !issue.isReused()) {
							issues.add(issueManager.prepareQTMIssue(issue, srcProjectDetails.getId()));
						}
					}
					if(issues.size() > 0) {
						ArrayList<QTMIssue> reqIssues =new  ArrayList<QTMIssue>();
						for(QTMIssue qtmIssue:issues) {
							// Same counting as the issue loop: the row that reaches QTM_SYNC_BETCH
							// is added and the full batch is sent, so each full request holds
							// exactly that many issues.
							if(bulkCount==Constants.QTM_SYNC_BETCH) {
								reqIssues.add(qtmIssue);
								String request = mapper.writeValueAsString(reqIssues);
								Response response = req.sendPOST(Url.getQTMRequestUri(Url.QSC_SYNC_ISSUE, null, null), request);
								if(!response.getIsSuccess()) {
									errorFlagObj.put("flag", false);
									MyLogger.debug("ERROR IN SYNC ISSUE.");
								}
								reqIssues = new  ArrayList<QTMIssue>();
								bulkCount=1;
								// Progress moves by the whole batch size at once, and by the
								// leftover count after the loop.
								completedProcess=completedProcess+Constants.QTM_SYNC_BETCH;
								updateProgress(completedProcess, totalProcess);
							} else {
								reqIssues.add(qtmIssue);
								bulkCount++;
							}
						}
						if(reqIssues.size() > 0) {
							String request = mapper.writeValueAsString(reqIssues);
							Response response = req.sendPOST(Url.getQTMRequestUri(Url.QSC_SYNC_ISSUE, null, null), request);
							completedProcess = completedProcess + reqIssues.size();
							updateProgress(completedProcess, totalProcess);
							if(!response.getIsSuccess()) {
								errorFlagObj.put("flag", false);
								MyLogger.debug("ERROR IN SYNC ISSUE.");
							}
						}
					}
				}
				
				HashSet<String> testCaseFolderCollection = issueMapping.getTestCaseCollectionWithfolderOnlyMap();
				// Each entry becomes {"issueId": jiraId, "folderPath": [...]}, and every request
				// is posted with the project id as a query parameter.
				if(testCaseFolderCollection.size() > 0) {
					
					ArrayNode reqNode = JsonNodeFactory.instance.arrayNode();
					bulkCount =1;
					updateMessage("Syncing Folders.");
					for(String testCaseId : testCaseFolderCollection){
						if(bulkCount==Constants.QTM_FOLDER_SYNC){
							// The folder set holds file row ids, which are resolved through the
							// issue collection to read the Jira id and folder path set by earlier
							// phases.
							FileRowIssue issue = issueMapping.getIssueCollectionMap().get(testCaseId);
							ObjectNode obj = JsonNodeFactory.instance.objectNode();
							obj.put("issueId", issue.getJiraIssueId());
							ArrayNode array = JsonNodeFactory.instance.arrayNode();
							for(String str : issue.getFolderPath()) {
								array.add(str);
							}
							obj.set("folderPath", array);
							reqNode.add(obj);
							RequestCreator requestCreator = new RequestCreator();
							String request = mapper.writeValueAsString(reqNode);
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("projectId", srcProjectDetails.getId());
							requestCreator.sendPOST(Url.getQTMRequestUri(Url.QSC_SYNC_FOLDER_ISSUE, null, param), request);
							// A fresh RequestCreator is built for each folder request instead of
							// reusing the shared req field.
							reqNode = JsonNodeFactory.instance.arrayNode();
							bulkCount=1;
							completedProcess=completedProcess+Constants.QTM_FOLDER_SYNC;
							updateProgress(completedProcess, totalProcess);
						} else {
							FileRowIssue issue = issueMapping.getIssueCollectionMap().get(testCaseId);
							ObjectNode obj = JsonNodeFactory.instance.objectNode();
							obj.put("issueId", issue.getJiraIssueId());
							ArrayNode array = JsonNodeFactory.instance.arrayNode();
							for(String str : issue.getFolderPath()) {
								array.add(str);
							}
							obj.set("folderPath", array);
							reqNode.add(obj);
							bulkCount++;
						}
					}
					if(reqNode.size() > 0) {
						RequestCreator requestCreator = new RequestCreator();
						String request = mapper.writeValueAsString(reqNode);
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("projectId", srcProjectDetails.getId());
						requestCreator.sendPOST(Url.getQTMRequestUri(Url.QSC_SYNC_FOLDER_ISSUE, null, param), request);
						completedProcess=completedProcess + reqNode.size(); 
						updateProgress(completedProcess, totalProcess);
					}
				} 
				updateMessage("Overriding Issues...");
				// Local helper that posts an id list to the association-removal endpoint in
				// fixed-size slices, with the issue type encoded into a query parameter.
				class SendRequestForOverride {
					int sendPostRequest(List<String> issueIdList, String issueType, int completed, int total) throws Exception{
						HashMap<String, String> issueTypeMap = new HashMap<String, String>();
						String issueTypeConst = "issueType";
						// For 7 ids and a batch size of 3, count is 2, so the loop sends ids 0 to
						// 2 and 3 to 5, and the remainder check sends id 6; completed grows by 3,
						// 3 and 1.
						int count = (issueIdList.size())/Constants.QTM_OVERRIDE_BETCH;
						int i=0;
						String request = "";
						issueTypeMap.put(issueTypeConst, Constants.getEncodedString(issueType));
						while (count != 0) {
							// subList gives views of the original list, which must not be changed
							// while these requests are built.
							request = mapper.writeValueAsString(issueIdList.subList(i, i+Constants.QTM_OVERRIDE_BETCH));
							req.sendPOST(Url.getQTMRequestUri(Url.QSC_GET_REMOVE_ASSOCIATION, null, issueTypeMap), request);
							i = i + Constants.QTM_OVERRIDE_BETCH;
							count--;
							completed=completed + Constants.QTM_OVERRIDE_BETCH;
							updateProgress(completed, total);
						}
						
						// Sends only the leftover ids that do not fill a whole batch; when the
						// size divides evenly nothing more is sent.
						if((issueIdList.size())%Constants.QTM_OVERRIDE_BETCH != 0) {
							request = mapper.writeValueAsString(issueIdList.subList(i, issueIdList.size()));
							req.sendPOST(Url.getQTMRequestUri(Url.QSC_GET_REMOVE_ASSOCIATION, null, issueTypeMap), request);
							completed=completed + issueIdList.subList(i, issueIdList.size()).size();
							updateProgress(completed, total);
						}
						// Returns the advanced count so the caller can carry progress into the
						// next list.
						return completed;
					}
				}
				SendRequestForOverride sendRequest = new SendRequestForOverride();
				// Lists are handled in the order test run, test case, scenario, external issue;
				// each has its own catch so a failure in one still lets the later lists run.
				if(issueMapping.testRunOverrideList.size()>0) {
					try {
						completedProcess = sendRequest.sendPostRequest(issueMapping.testRunOverrideList, Constants.TYPE_TEST_RUN, completedProcess, totalProcess);
					} catch (Exception e) {
						MyLogger.debug("Issue in Overriding Issues."+e.getMessage());
					}
				}
				if(issueMapping.testCaseOverrideList.size()>0) {
					try {
						completedProcess = sendRequest.sendPostRequest(issueMapping.testCaseOverrideList, Constants.TYPE_TEST_CASE, completedProcess, totalProcess);
					} catch (Exception e) {
						MyLogger.debug("Issue in Overriding Issues."+e.getMessage());
					}
				}
				if(issueMapping.testScenarioOverrideList.size()>0) {
					try {
						completedProcess = sendRequest.sendPostRequest(issueMapping.testScenarioOverrideList, Constants.TYPE_TEST_SCENARIO, completedProcess, totalProcess);
					} catch (Exception e) {
						MyLogger.debug("Issue in Overriding Issues."+e.getMessage());
					}
				}
				if(issueMapping.externalIssueOverrideList.size()>0) {
					try {
						// External issues are sent with the story type constant.
						completedProcess = sendRequest.sendPostRequest(issueMapping.externalIssueOverrideList, Constants.TYPE_STORY, completedProcess, totalProcess);
					} catch (Exception e) {
						MyLogger.debug("Issue in Overriding Issues."+e.getMessage());
					}
				}
				MyLogger.debug("START :: STORY_TS_ASSOCIATION");
				updateMessage("Associating Issues.");
				Map<String,ArrayList<String>> issueScenarioMap =issueMapping.getIssueScenarioMap();
				// Story to scenario links, posted with the project id as a query parameter.
				if(issueScenarioMap.size() > 0) {
					ArrayNode reqArray = createParentChildForIssueCollection(issueScenarioMap,false,srcProjectDetails.getId());
					HashMap<String, String> reqParam = new HashMap<String, String>();
					reqParam.put("projectId", srcProjectDetails.getId());
					createAssociationBulk(Url.getQTMRequestUri(Url.QSC_ASSOCIATE_TS_STORY, null, reqParam),reqArray);
				} else {
					MyLogger.debug("No Story Association.");
				}
				// One unit per association pass whether or not it had anything to send, matching
				// the base of 3 in totalProcess.
				completedProcess++;
				updateProgress(completedProcess, totalProcess);
				
				Map<String,ArrayList<String>> scenarioActionStepMap =issueMapping.getscenarioActionStepMap();
				if(scenarioActionStepMap.size() > 0) {
					MyLogger.debug("START :: TS_AS_ASSOCIATION");
					// Scenario to action-step links, posted with no query parameters.
					ArrayNode reqArray = createParentChildForIssueCollection(scenarioActionStepMap,false,srcProjectDetails.getId());
					createAssociationBulk(Url.getQTMRequestUri(Url.QSC_ASSOCIATE_AS_TS, null, null),reqArray);
				} else {
					MyLogger.debug("No Scenario Association.");
				}
				completedProcess++;
				updateProgress(completedProcess, totalProcess);
				
				MyLogger.debug("START :: STORY_TC_ASSOCIATION");
				updateMessage("Associating Issues to Testcase.");
				Map<String,ArrayList<String>> issueTestCaseMap =issueMapping.getIssueTestCaseMap();
				if(issueTestCaseMap.size() > 0) {
					// Issue to test case links go to the same endpoint as story to scenario, but
					// with isStoryLink set so each link can carry the child's parent scenario Jira
					// id.
					ArrayNode reqArray = createParentChildForIssueCollection(issueTestCaseMap,true,srcProjectDetails.getId());
					HashMap<String, String> reqParam = new HashMap<String, String>();
					reqParam.put("projectId", srcProjectDetails.getId());
					createAssociationBulk(Url.getQTMRequestUri(Url.QSC_ASSOCIATE_TS_STORY, null, reqParam),reqArray);
				} else {
					MyLogger.debug("No TestCase Association.");
				}
				completedProcess++;
				updateProgress(completedProcess, totalProcess);
				updateMessage("Creating TestStep.");
				Map<String, FileRowIssue> stepUnitCollection=issueMapping.getStepUnitCollectionMap();
				MyLogger.debug("START :: STEP_UNIT_CREATION");
				ArrayNode dataArray=JsonNodeFactory.instance.arrayNode();
				ArrayList<String> fileRowStepUnitIds	 		= new ArrayList<String>();
				// This local shadows the stepUnitCreated field: the count logged below is the sum
				// of successful batch sizes added here, while setStepUnitMapJira raises the field
				// through increaseCounters.
				int stepUnitCreated=0;
				if(actionStepStepUnitMap.size()>0){
					bulkCount=1;
					for(String key:actionStepStepUnitMap.keySet()){
						ArrayList<String> StepIds=actionStepStepUnitMap.get(key);
						// Action steps are looked up in the main issue collection, while their
						// step units come from the separate step-unit collection.
						FileRowIssue fileActionstep=issueCollection.get(key);
						// Step units under an action step that has no Jira id are not sent,
						// because each request needs that id as actionStepId.
						if(fileActionstep.getJiraIssueId()!=null){
							for(String id:StepIds){
								FileRowIssue stepIssue=stepUnitCollection.get(id);
								// Batches run across action-step boundaries: bulkCount is not
								// reset per key, so one request can hold steps from several action
								// steps.
								if(bulkCount == Constants.JIRA_BATCH_SIZE){
									dataArray.add(stepUnitRequestObjectCreater(fileActionstep.getJiraIssueId(),stepIssue));
									fileRowStepUnitIds.add(stepIssue.getIssueId());
									if(stepUnitRequestSender(dataArray,fileRowStepUnitIds)){
										// A successful full batch adds the whole batch size, even
										// if some entries in the reply carry an errorMessage.
										stepUnitCreated+=Constants.JIRA_BATCH_SIZE;
									} else
									{
										errorFlagObj.put("flag", false);
									}
									updateProgress(completedProcess, totalProcess);
									bulkCount=1;
									dataArray=JsonNodeFactory.instance.arrayNode();
									fileRowStepUnitIds = new ArrayList<String>();
								}
								else {
									dataArray.add(stepUnitRequestObjectCreater(fileActionstep.getJiraIssueId(),stepIssue));
									fileRowStepUnitIds.add(stepIssue.getIssueId());
									bulkCount++;
								}
							}
						}else
						{
							MyLogger.debug("not created "+ fileActionstep.getIssueId());
						}
						// One unit per action-step key, even when its steps were skipped or are
						// still waiting in a partial batch.
						completedProcess++;
					}
					if(dataArray.size()>0){
						if(!stepUnitRequestSender(dataArray,fileRowStepUnitIds))
						{
							errorFlagObj.put("flag", false);
						}
						else
						{
							stepUnitCreated+=dataArray.size();
						}
					}
				}
				// The created total comes from the bulk issue replies, while the per-type lines
				// come from the counters raised when ids are mapped back.
				LogManager.getInstance().writeData(issueCreated + " Total No Of All Issue Created.");
				LogManager.getInstance().writeData(storyCreated + " Jira Issue Created.");
				LogManager.getInstance().writeData(scenarioCreated + " Test Scenarios Created.");
				LogManager.getInstance().writeData(actionStepCreated + " Test Case Created.");
				LogManager.getInstance().writeData(testRuncreated + " Test Run Created.");
				LogManager.getInstance().writeData(stepUnitCreated + " Test Step Created.");
				// issueReusedMap may lack a key; each missing count is logged as 0.
				int total = (issueMapping.issueReusedMap.get("Total") !=null)? issueMapping.issueReusedMap.get("Total") : 0;
				LogManager.getInstance().writeData(total + " Total No Of All Issue Reused");
				MyLogger.info(total + " Total No Of All Issue Reused");
				total = (issueMapping.issueReusedMap.get(Constants.TYPE_STORY) !=null)? issueMapping.issueReusedMap.get(Constants.TYPE_STORY) : 0;
				LogManager.getInstance().writeData(total + " Jira Issue Reused");
				MyLogger.info(total + " Jira Issue Reused");
				total = (issueMapping.issueReusedMap.get(Constants.TYPE_TEST_SCENARIO) !=null)? issueMapping.issueReusedMap.get(Constants.TYPE_TEST_SCENARIO) : 0;
				LogManager.getInstance().writeData(total + " Test Scenarios Reused ");
				MyLogger.info(total + " Test Scenarios Reused ");
				total = (issueMapping.issueReusedMap.get(Constants.TYPE_TEST_CASE) !=null)? issueMapping.issueReusedMap.get(Constants.TYPE_TEST_CASE) : 0;
				LogManager.getInstance().writeData(total + " Test Case Reused");
				MyLogger.info(total + " Test Case Reused");
				total = (issueMapping.issueReusedMap.get(Constants.TYPE_TEST_RUN) !=null)? issueMapping.issueReusedMap.get(Constants.TYPE_TEST_RUN) : 0;
				LogManager.getInstance().writeData(total + " Test Run Reused");
				MyLogger.info(total + " Test Run Reused");
				updateProgress(completedProcess, totalProcess);
				// Forces the progress bar to full whatever completedProcess reached, because the
				// units added per phase do not always match totalProcess.
				updateProgress(1L, 1L);
				total = (issueMapping.issueReusedMap.get("Total") !=null)? issueMapping.issueReusedMap.get("Total") : 0;
				updateMessage(issueCreated+" Created. "+ total + " Reused.");
				MyLogger.debug("END :: STEP_UNIT_CREATION");
				MyLogger.debug("EXIT :: JiraIssueCreationService");
				// Always true; callers have to check errorFlagObj to find out whether any step
				// failed.
				return true;
			}
		};
		return task;
	}
	
	/**
	 * Pairs the row ids with the created issues by position, so both must be in request order. If
	 * the reply has fewer issues than rows, the remaining rows get no Jira id. Each mapped row
	 * gets id, key and project id, and its type counter is raised.
	 */
	private void setIssueMapJira(ArrayList<String> fileRowIds,ArrayNode issueCreated,String projectId) {
		Iterator<JsonNode> elementsIterator 	= issueCreated.elements();
		Map<String, FileRowIssue> issueCollection=issueMapping.getIssueCollectionMap();
		for(String key:fileRowIds) {
			if(elementsIterator.hasNext()) {
				JsonNode issueJson=elementsIterator.next();
				FileRowIssue issueobj=issueCollection.get(key);
				issueobj.setJiraIssueId(issueJson.get("id").asText());
				issueobj.setJiraIssueKey(issueJson.get("key").asText());
				issueobj.setJiraProjectId(projectId);
				increaseCounters(issueobj.getIssueType());
			}
		}
	}
	
	
	/**
	 * Builds one link object per parent/child pair in which both rows have a Jira id; pairs with a
	 * missing id on either side are left out. On cloud each link also gets a projectId, using the
	 * parent's Jira project and otherwise the given id. Example: parent A with children B and C,
	 * where only B has an id, gives one link {"parentId":A,"childId":B}.
	 */
	private ArrayNode createParentChildForIssueCollection(Map<String, ArrayList<String>> parentChildMap,boolean isStoryLink,String projectId) {
		Map<String, FileRowIssue> issueCollection=issueMapping.getIssueCollectionMap();
		ArrayNode links = JsonNodeFactory.instance.arrayNode();
		for(String key:parentChildMap.keySet()){
			FileRowIssue parentRow = issueCollection.get(key);
			if(parentRow.getJiraIssueId() != null) {
			String parentid = parentRow.getJiraIssueId();
			ArrayList<String> childIds = parentChildMap.get(key);
			for(String id:childIds){
				FileRowIssue childRow = issueCollection.get(id);
				ObjectNode json = JsonNodeFactory.instance.objectNode();
				json.put("parentId", parentid);
				if(Url.isCloud()) {
					if(parentRow.getJiraProjectId() !=null) {
						json.put("projectId", parentRow.getJiraProjectId());
					} else {
						json.put("projectId", projectId);
					}
				}
				if(childRow.getJiraIssueId() != null) {
					json.put("childId", childRow.getJiraIssueId());
					// Only for story links: the child's parent scenario row, if it is in the
					// collection, adds its Jira id as parentScenarioId, even if that id is null.
					if(childRow.getParentScenarioId() != null && isStoryLink) {
						System.out.println(childRow.getIssueId());
						FileRowIssue scenarioRow = issueCollection.get(childRow.getParentScenarioId());
						if(scenarioRow != null) {
							json.put("parentScenarioId", scenarioRow.getJiraIssueId());
						}
					}
					links.add(json);
				}
			}
			}
		}
	return links;
	}
	
	/**
	 * Builds one step-unit entry. "id" carries the file row id so the reply can be matched back,
	 * and actionStepId must be a numeric Jira id or parseInt throws. The user key comes from the
	 * static current user.
	 */
	private ObjectNode stepUnitRequestObjectCreater(String id,FileRowIssue stepIssue){
		ObjectNode reqJson=JsonNodeFactory.instance.objectNode();
		reqJson.put("id", stepIssue.getIssueId());
		reqJson.put("actionStepId",Integer.parseInt(id));
		reqJson.put("userKey",UserManager.currentUser.getKey());
		reqJson.put("stepDetails",stepIssue.getSummary());
		reqJson.put("testData",stepIssue.getTestData());
		reqJson.put("expectedResult",stepIssue.getExpectedResult());
		return reqJson;
	}
	
	/**
	 * Posts one batch of step units and maps the reply. It returns true on an HTTP success even
	 * when "result" is missing, in which case nothing is mapped. It returns false on an HTTP
	 * failure or any exception, and an exception also sets the error flag.
	 */
	private Boolean stepUnitRequestSender(ArrayNode dataArray,ArrayList<String> stepIds) {
		try {
			String request = mapper.writeValueAsString(dataArray);
			Response response=req.sendPOST(Url.getQTMRequestUri(Url.QSC_BULK_STEP_UNIT, null, null), request);
			if(response.getIsSuccess()){
				ArrayNode resArrayJson     	= JsonNodeFactory.instance.arrayNode();
				ObjectNode resJson 					= JsonNodeFactory.instance.objectNode();
				resJson 							= (ObjectNode)mapper.readTree(response.getResponse());
				if(resJson.has("result")) {
					resArrayJson 					= (ArrayNode) resJson.get("result");
				}
				setStepUnitMapJira(stepIds,resArrayJson);
				return true;
			} else {
				MyLogger.debug("ERROR :: BULK STEP UNIT CREATION");
				LogManager.getInstance().writeData("Error in bulk step Unit Create");
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			errorFlagObj.put("flag", false);
			return false;
		}

	}
	
	/**
	 * Reply entries are matched by their echoed "id" field in the step-unit collection, not by
	 * position. Entries with errorMessage are logged, and entries with no stepUnitId are skipped.
	 */
	private void setStepUnitMapJira(ArrayList<String> fileRowIds,ArrayNode issueCreated) {
		Iterator<JsonNode> elementsIterator 	= issueCreated.elements();
		Map<String, FileRowIssue> issueCollection=issueMapping.getStepUnitCollectionMap();
		while(elementsIterator.hasNext()) {
			JsonNode issueJson=elementsIterator.next();
			if(!issueJson.has("errorMessage")) {
				if(issueJson.get("stepUnitId") !=null) {
						FileRowIssue issueobj=issueCollection.get(issueJson.get("id").asText());
						issueobj.setJiraIssueId(issueJson.get("stepUnitId").asText());
						increaseCounters(Constants.TYPE_STEP_UNIT);
				}
			} else {
				MyLogger.debug("Step Unit "+issueJson.get("id")+" Failed : - "+issueJson.get("errorMessage"));
				LogManager.getInstance().writeData("Step Unit "+issueJson.get("id")+" Failed : - "+issueJson.get("errorMessage"));
			}
		}
	}
	
	/**
	 * Matching ignores case. Action steps and test cases share one counter, and any type not
	 * listed counts as a story.
	 */
	public void increaseCounters(String issueType) {
		if(issueType.equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO)) {
			scenarioCreated++;
		} else if(issueType.equalsIgnoreCase(Constants.TYPE_ACTION_STEP) || issueType.equalsIgnoreCase(Constants.TYPE_TEST_CASE)) {
			actionStepCreated++;
		} else if(issueType.equalsIgnoreCase(Constants.TYPE_STEP_UNIT)) {
			stepUnitCreated++;
		} else if(issueType.equalsIgnoreCase(Constants.TYPE_TEST_RUN)) {
			testRuncreated++;
		}else {
			storyCreated++;
		}
	}
	
	/**
	 * Same batching as the issue loop, using JIRA_BATCH_SIZE. An exception stops the remaining
	 * batches for this URL and marks the import as failed.
	 */
	private void createAssociationBulk(URI url,ArrayNode reqArray){
		int bulkCount=1;
		ArrayNode reqNodeArray=JsonNodeFactory.instance.arrayNode();
		try {
			for(JsonNode node:reqArray) {
				
				// With a batch size of 3, nodes one and two raise bulkCount to 3, and node three
				// is added and sent with them.
				if(bulkCount==Constants.JIRA_BATCH_SIZE) {
					reqNodeArray.add(node);
					associateBulkRequest(url,reqNodeArray);
					bulkCount=1;
					reqNodeArray=JsonNodeFactory.instance.arrayNode();
				}
				else{
					bulkCount++;
					reqNodeArray.add(node);
				}
			}
			if(reqNodeArray.size()>0)
			{
				associateBulkRequest(url,reqNodeArray);
			}
		}catch(Exception e){
			errorFlagObj.put("flag", false);
			e.printStackTrace();
		}
	}
	/**
	 * A failed response is logged with its request body and sets the error flag without throwing;
	 * exceptions from sending or serializing reach the caller's catch.
	 */
	private void associateBulkRequest(URI url,ArrayNode reqNodeArray) throws Exception{
		String request = mapper.writeValueAsString(reqNodeArray);
		Response response=req.sendPOST(url, request);
		if(response.getIsSuccess()) {
			MyLogger.debug("SUCCESS :: ASSOCIATION");
		} else {
			errorFlagObj.put("flag", false);
			MyLogger.debug(request);
			MyLogger.debug("ERROR :: ASSOCIATION");
			LogManager.getInstance().writeData("Association Failed.");
		}
	}
	
	
	/**
	 * Sends a Jira edit of the form {"update":{"summary":[{"set":summary}]}} to the issue's key.
	 * On failure or exception it sets the error flag and adds the key to failedSummaryUpdateList
	 * for the task to report later. The outer catch covers only serialization and records nothing.
	 */
	private void updateSummary(FileRowIssue issueobj)
	{
		ObjectMapper mapper = new ObjectMapper();
		String updateJsonString = "";
		ArrayNode summaryArrayNode = JsonNodeFactory.instance.arrayNode();
		ObjectNode set = JsonNodeFactory.instance.objectNode();
		ObjectNode summary = JsonNodeFactory.instance.objectNode();
		ObjectNode update = JsonNodeFactory.instance.objectNode();
		set.put("set", issueobj.getSummary());
		summaryArrayNode.add(set);
		summary.set("summary", summaryArrayNode);
		update.set("update", summary);
		
		try {
			updateJsonString = mapper.writeValueAsString(update);
			try {
				Response res = req.sendPUT(Url.getJiraRequestUriOnly(Url.JIRA_ISSUE_EDIT, issueobj.getJiraIssueKey(), null), updateJsonString);
				
				if(!res.getIsSuccess()) {
					errorFlagObj.put("flag", false);
					failedSummaryUpdateList.add(issueobj.getJiraIssueKey());
					MyLogger.info("Failed to update summary of issue : "+ issueobj.getJiraIssueKey());
				}else {
					MyLogger.info("Summary of issue "+ issueobj.getJiraIssueKey() +" updated to "+issueobj.getSummary());
					MyLogger.debug("Summary of issue "+ issueobj.getJiraIssueKey() +" updated to "+issueobj.getSummary());
				}
			}catch(Exception e) {
				errorFlagObj.put("flag", false);
				failedSummaryUpdateList.add(issueobj.getJiraIssueKey());
				MyLogger.error("Failed to update summary of issue : "+ issueobj.getJiraIssueKey(), e);
			}
		}catch(Exception e) {

		}
		
	}
	
	
}
