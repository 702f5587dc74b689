/*
 * Runs as a JavaFX background service that makes sure each platform named in the import file
 * exists in the target project, then attaches platforms to test runs in one bulk request. The task
 * reads platform names and run ids from the shared IssueMapping singleton and loads the project's
 * existing platforms, in one call on cloud or page by page through fetchPlatformsFromServer
 * otherwise. It creates the missing ones through createPlatformResult and finally posts the
 * run-platform pairs. A failed creation sets "flag" to false on the errorFlagObj the caller
 * supplied, which is how the caller learns of failures, since the task itself returns true.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.controller.ImportController;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.Platform;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PlatformMetaDataService extends Service<Boolean> {

	IssueMapping issueMapping = IssueMapping.getInstance();
	RequestCreator request = new RequestCreator();
	/**
	 * When false, the task does no network work and only reports "No Platforms".
	 */
	private boolean isStandardFile;
	ObjectMapper mapper = new ObjectMapper();
	/**
	 * Owned by the caller and only written here, to set "flag" to false when creating a platform
	 * fails.
	 */
	ObjectNode errorFlagObj;

	public PlatformMetaDataService(ObjectNode errorFlagObj, boolean isStandardFile) {
		this.errorFlagObj = errorFlagObj;
		this.isStandardFile = isStandardFile;
	}

	@Override
	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {

			@Override
			protected Boolean call() throws Exception {

				if (isStandardFile) {

					int completed = 0;
					// Starting at 1 reserves one progress step for the bulk run-platform update;
					// for example, 3 file platforms give a total of 4.
					int total = 1;
					int created = 0;

					MyLogger.debug("ENTRY :: PlatformMetaDataService");
					LogManager.getInstance().writeData("Platform Creating...");

					HashSet<String> filePlatforms = issueMapping.getPlatforms();
					total += filePlatforms.size();
					updateProgress(completed, total);

					// The project id comes from the static ImportController instance, so the
					// source project must be chosen before this service starts.
					String id = ImportController.instance.srcProjectDetails.getId();
					Response qtmPlatformResponse;
					JsonNode qtmPlatformNode;
					JsonNode data;
					Platform[] platformArray = null;
					List<Platform> qtmplatformList = new ArrayList<>();

					// Cloud returns every platform under "data" in one response, while the server
					// returns pages under "result.platforms". If the cloud GET fails the list
					// stays empty, so every file platform is treated as missing and a creation is
					// attempted for it.
					if (Url.isCloud()) {

						HashMap<String, String> param = new HashMap<>();
						param.put("projectId", id);
						qtmPlatformResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_PLATFORM, null, param));
						if (qtmPlatformResponse.getIsSuccess()) {
							qtmPlatformNode = mapper.readTree(qtmPlatformResponse.getResponse());
							data = qtmPlatformNode.path("data");
							platformArray = mapper.convertValue(data, Platform[].class);
							for (int k = 0; k < platformArray.length; k++) {
								qtmplatformList.add(platformArray[k]);
							}
						}
					} else {
						qtmplatformList = fetchPlatformsFromServer(qtmplatformList, id, 0);
					}

					Iterator<String> fileplat = filePlatforms.iterator();
					while (fileplat.hasNext()) {
						Boolean flag = false;
						String platform = fileplat.next();
						for (int i = 0; i < qtmplatformList.size(); i++) {

							// The match is case-insensitive, so "Android" in the file matches an
							// existing "android" platform and no duplicate is created.
							if (qtmplatformList.get(i).getPlatformType().equalsIgnoreCase(platform)) {
								flag = true;
								break;
							}
						}

						// Advances once per file platform whether it was found, created or failed,
						// so after the loop completed equals total minus 1.
						completed++;

						if (flag) {
							updateProgress(completed, total);
							MyLogger.debug("true - " + platform);
						} else {
							MyLogger.debug("false - " + platform);
							// A failed creation does not stop the loop; created counts only
							// successful creations and is shown in the final message.
							if (createPlatformResult(id, platform)) {
								created++;
							}
							updateProgress(completed, total);
						}

					}

					updateProgress(completed, total);

					LogManager.getInstance().writeData("Updating Test Run Platforms...");
					HashSet<String> runIdCollection = issueMapping.getRunIdCollection();
					Iterator<String> runIdIterator = runIdCollection.iterator();

					ObjectNode requestJson = JsonNodeFactory.instance.objectNode();
					ArrayNode platformReqArray = JsonNodeFactory.instance.arrayNode();

					while (runIdIterator.hasNext()) {
						String fileRunId = runIdIterator.next();
						// Only runs that have both a platform and a Jira issue id are sent; other
						// runs are skipped silently.
						FileRowIssue jiraRunRow = issueMapping.getIssueCollectionMap().get(fileRunId);

						if (jiraRunRow.getPlatform() != null && !jiraRunRow.getPlatform().isEmpty() && jiraRunRow.getJiraIssueId() != null
								&& !jiraRunRow.getJiraIssueId().isEmpty()) {

							ObjectNode json = JsonNodeFactory.instance.objectNode();
							json.put("testRunIssueId", jiraRunRow.getJiraIssueId());
							json.put("platform", jiraRunRow.getPlatform());

							platformReqArray.add(json);
						}

					}

					Response response;

					if (platformReqArray.size() > 0) {

						String platformRequest = null;
						
						// Cloud wraps the array in an object carrying projectId, while the server
						// posts the bare array and puts the project id into the URI instead.
						if (Url.isCloud()) {
							requestJson.put("projectId", id);
							requestJson.set("platforms", platformReqArray);
							platformRequest = mapper.writeValueAsString(requestJson);
							
							response = request.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_BULK_RUN_PLATFORM, null, null), platformRequest);
						} else {
							platformRequest = mapper.writeValueAsString(platformReqArray);
							response = request.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_BULK_RUN_PLATFORM, id, null), platformRequest);
						}

						// On failure completed is not advanced, but the later updateProgress(1, 1)
						// still fills the bar.
						if (response.getIsSuccess()) {
							completed++;
							updateProgress(completed, total);
							updateMessage(total + " Completed.");
							MyLogger.debug("platform Success");
							LogManager.getInstance().writeData("Test Run Platforms Updated.");
						} else {
							MyLogger.debug("platform Fail");
							LogManager.getInstance().writeData("Test Run Platforms Update Failed.");
						}
					} else {
						completed++;
						updateProgress(completed, total);
						updateMessage("No Platform.");
					}

					// Forces full progress and replaces the earlier message with the number of
					// platforms created.
					updateProgress(1, 1);
					updateMessage(created + " Created.");

					MyLogger.debug("EXIT :: PlatformMetaDataService");
				} else {

					MyLogger.debug("No Platforms");
					updateMessage("No Platforms");
					LogManager.getInstance().writeData("No Platforms");
					updateProgress(1, 1);

				}

				return true;
			}
		};

		return task;

	}

	/**
	 * Builds the create request in the field shape of the target: cloud sends platformType with
	 * priority -1, the server sends name. Returns true only on a successful response; a failed
	 * response or any exception sets the caller's flag to false and returns false.
	 */
	private boolean createPlatformResult(String id, String Name) {

		try {
			String platformRequest;
			Response platformResponse = null;
			ObjectNode requestJson = JsonNodeFactory.instance.objectNode();

			requestJson.put("projectId", id);

			if (Url.isCloud()) {
				requestJson.put("platformType", Name);
				requestJson.put("priority", -1);
			} else {
				requestJson.put("name", Name);
			}

			platformRequest = mapper.writeValueAsString(requestJson);

			platformResponse = request.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_PLATFORM, null, null), platformRequest);

			if (platformResponse.getIsSuccess()) {
				LogManager.getInstance().writeData("Creating New Platform :- " + Name + " Successfully.");
				MyLogger.debug("New Platform Created.:- " + Name);
				return true;
			} else {
				errorFlagObj.put("flag", false);
				LogManager.getInstance().writeData("Creating New Platform :- " + Name + " Failed due to " + platformResponse.getErrorMessage());
				MyLogger.debug("New Platform Creation:- " + Name + " Failed." + platformResponse.getErrorMessage());
				return false;
			}
		} catch (Exception e) {
			errorFlagObj.put("flag", false);
			MyLogger.debug("ERROR:Creation of platform");
			return false;
		}
	}

	/**
	 * Appends one page of platforms to the given list and recurses for the next page, returning
	 * that same list. For example, with total 120 and maxResults 50 it fetches offsets 0, 50 and
	 * 100, then stops because 120 - 100 = 20 is not greater than 50. A failed page request ends
	 * the recursion with the platforms gathered so far.
	 */
	private List<Platform> fetchPlatformsFromServer(List<Platform> list, String id, int offset) throws JsonProcessingException, IOException {

		Response qtmPlatformResponse;
		JsonNode qtmPlatformNode;
		JsonNode result;
		JsonNode platforms;
		Platform[] platformArray;

		HashMap<String, String> param = new HashMap<>();
		param.put("offset", Integer.toString(offset));
		param.put("projectId", id);

		qtmPlatformResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_PLATFORM, null, param));
		if (qtmPlatformResponse.getIsSuccess()) {
			qtmPlatformNode = mapper.readTree(qtmPlatformResponse.getResponse());

			result = qtmPlatformNode.path("result");
			platforms = result.path("platforms");

			platformArray = mapper.convertValue(platforms, Platform[].class);
			for (int k = 0; k < platformArray.length; k++) {
				list.add(platformArray[k]);
			}

			JsonNode totalPlatform = result.path("total");
			JsonNode maxPlatform = result.path("maxResults");

			// fetch the next page while more platforms remain
			if ((totalPlatform.asInt() - offset) > maxPlatform.asInt()) {
				fetchPlatformsFromServer(list, id, offset + maxPlatform.asInt());
			}
		}

		return list;

	}

}
