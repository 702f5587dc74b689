/*
 * Gathers details of issues for export. It fetches their fields from Jira in one search request
 * and turns each issue's JSON into an IssueDetailModel keyed by issue id. It then asks the QTM
 * service for each issue's folder ids. getFields with a list runs that whole path, while mapper
 * with a map starts from issues already received and sends no Jira request. Raw JSON, models and
 * the id list live in instance fields, so the no-argument getFields needs issueList and
 * issueMapper set first, and results build up across calls on the same object.
 */
package com.ixvovia.importExportUtility.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.IssueDetailModel;
import com.ixvovia.importExportUtility.model.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllFields {

	/**
	 * Issue id to the raw issue JSON returned by Jira.
	 */
	private HashMap<String, JSONObject> issueMapper = new HashMap<String, JSONObject>();
	/**
	 * Issue id to the built model; both entry points return this map.
	 */
	private HashMap<String, IssueDetailModel> issueDetails = new HashMap<String, IssueDetailModel>();
	private ArrayList<String> issueList;

	/**
	 * Ids rejected by Jira are removed from the given list itself, and only ids found in a
	 * successful response get a model.
	 */
	public HashMap<String, IssueDetailModel> getFields(ArrayList<String> issueList,
			HashMap<String, JSONObject> alreadyRecivedIssueFromJira) throws Exception {
		LogManager.getInstance().writeData("Fetching Issue Fields from Jira");
		MyLogger.debug("Entry ::GetAllFields : getFields");
		this.issueList = issueList;
		getIssueDetailsFromJira(issueList, alreadyRecivedIssueFromJira);
		getFolderDetails();
		MyLogger.debug("Exit:: GetAllFields:getFields");
		return issueDetails;
	}

	/**
	 * Sends one JQL "issue in (...)" search starting at 0 with at most JIRA_BATCH_SIZE results,
	 * then waits one second; nothing is sent for an empty list.
	 */
	private void getIssueDetailsFromJira(List<String> issueIdList, HashMap<String, JSONObject> alreadyRecivedIssueFromJira)
			throws Exception {

		if (issueIdList.size() > 0) {
			String issueIds = String.join(",", issueIdList);
			String response = "";
			String parameters = "{\"jql\": \" issue in (" + issueIds + ")\" ," + "\"startAt\": 0," + " \"maxResults\":"
					+ Constants.JIRA_BATCH_SIZE + "," + " \"fields\": [\"summary\",\"issuetype\",\" fixVersion\",\"description\",\"priority\",\"fixVersions\",\"status\",\"assignee\",\"labels\",\"components\"]}";
			RequestCreator requestCreator = new RequestCreator();
			Response responseCreator = requestCreator.sendPOST(
					Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, null), parameters);
			Thread.sleep(1000);
			if (responseCreator.getIsSuccess()) {
				response = responseCreator.getResponse();
				mapper(issueList, response);
			} else {
				// On failure, each error message is cut to the text between its first two single
				// quotes, and that id is removed from the caller's list in place. Example: x 'A1'
				// y yields A1, while a message with no quote yields an empty string and removes
				// nothing.
				response = responseCreator.getErrorMessage();
				JSONObject responseObject = new JSONObject(response);
				JSONArray ErrorArr = responseObject.getJSONArray("errorMessages");
				int idsBefore = issueIdList.size();
				for (int i = 0; i < ErrorArr.length(); i++) {
					String id = ErrorArr.get(i).toString();
					id = id.substring(id.indexOf("'") + 1);
					id = id.substring(0, Math.max(id.indexOf("'"), 0));
					issueIdList.remove(id);
				}
				// Only a failure that names ids of the list is retried without them.
				if (issueIdList.size() == idsBefore) {
					throw new Exception(response);
				}
				// Retries with the shortened list. Each retry follows the removal of at least one
				// id, so the recursion ends with an empty list, a success or a thrown error.
				getIssueDetailsFromJira(issueIdList, alreadyRecivedIssueFromJira);
			}
			MyLogger.debug("Url : "
					+ Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, null).toString());
			MyLogger.debug("Parameters : " + parameters);
		}
	}

	/**
	 * Indexes each returned issue by its id, logging and skipping any entry whose id cannot be
	 * read, then builds models for the ids in issueList.
	 */
	public void mapper(ArrayList<String> issueList, String response) {
		JSONObject responseObject = new JSONObject(response);
		JSONArray issueArr = responseObject.getJSONArray("issues");
		String issueId = "";
		for (int i = 0; i < issueArr.length(); i++) {
			try {
				JSONObject issueObj = issueArr.getJSONObject(i);
				issueId = issueObj.getString("id");
				issueMapper.put(issueId, issueObj);
			} catch (Exception e) {
				MyLogger.error("Error", e);
			}
		}
		getFields();

	}

	/**
	 * Replaces issueMapper with the given map and builds models for all its keys, then adds folder
	 * ids.
	 */
	public HashMap<String, IssueDetailModel> mapper(HashMap<String, JSONObject> alreadyRecivedMapFromJira) {

		issueMapper = alreadyRecivedMapFromJira;
		issueList = new ArrayList<>(alreadyRecivedMapFromJira.keySet());
		getFields();
		getFolderDetails();
		return issueDetails;
	}

	public void getFields() {

		// Ids missing from issueMapper get no model. summary, issuetype and key must be present,
		// or a JSONException ends the loop; description, priority and the three lists are
		// optional.
		for (int i = 0; i < issueList.size(); i++) {

			String id = issueList.get(i);
			if (issueMapper.containsKey(id)) {
				JSONObject issueObject = issueMapper.get(id);
				IssueDetailModel issueDetailsBean = new IssueDetailModel();
				JSONObject fields = issueObject.getJSONObject("fields");
				issueDetailsBean.setSummary(fields.getString("summary"));
				if(!fields.isNull("description"))
				issueDetailsBean.setDescription(fields.getString("description"));
				JSONObject issueTypeObject = fields.getJSONObject("issuetype");
				issueDetailsBean.setIssueType(issueTypeObject.getString("name"));
				if(!fields.isNull("priority")){
				JSONObject priorityObject = fields.getJSONObject("priority");
				issueDetailsBean.setPriority(priorityObject.getString("name"));
				}
				
				ArrayList<String> componentsList = new ArrayList<>();
				ArrayList<String> labelsList = new ArrayList<String>();
				ArrayList<String> versionList = new ArrayList<String>();

				if(!fields.isNull("fixVersions")){
				JSONArray versionArr = fields.getJSONArray("fixVersions");
				for (int j = 0; j < versionArr.length(); j++) {
					try {
						JSONObject versionObject = versionArr.getJSONObject(j);
						String version = versionObject.getString("name");
						
						// A name containing a comma is wrapped in double quotes, so version 1,2 is
						// stored as "1,2" with the quotes included; labels and components follow
						// the same rule.
						if(version.contains(","))
						    versionList.add("\""+version+"\"");
						else versionList.add(version);
						
					} catch (Exception e) {
						System.out.println("errorLog");
						MyLogger.error("Error", e);
					}
				}
				}
				
				if(!fields.isNull("labels")){
				JSONArray labelArr = fields.getJSONArray("labels");
				for (int j = 0; j < labelArr.length(); j++) {
					String label = labelArr.getString(j);
					if(label.contains(","))
					    labelsList.add("\""+label+"\"");
                                        else labelsList.add(label);
				}
				}

				if(!fields.isNull("components")){
				JSONArray componentsArr = fields.getJSONArray("components");
				for (int j = 0; j < componentsArr.length(); j++) {
					JSONObject componentobj = componentsArr.getJSONObject(j);
					String component = componentobj.getString("name");
					if(component.contains(","))
						componentsList.add("\""+component+"\"");
					        else componentsList.add(component);
				}
				}
				issueDetailsBean.setIssueKey(issueObject.getString("key"));

				issueDetailsBean.setLabels(labelsList);
				issueDetailsBean.setComponents(componentsList);
				issueDetailsBean.setVersion(versionList);
				issueDetails.put(id, issueDetailsBean);

			}
		}

	}

	/**
	 * Posts the ids of all built models as a JSON array to the QTM folder endpoint. The
	 * comma-separated folderIds of each result entry go onto the model found under its
	 * testCaseKey, and its project_id is added to IssueMapping.
	 */
	private void getFolderDetails() {
		ObjectMapper mapper = new ObjectMapper();
		String request = "";
		try {
			request = mapper.writeValueAsString(issueDetails.keySet().toArray());


			RequestCreator requestCreator = new RequestCreator();
	        Response responseCreator = requestCreator.sendPOST(
	                Url.getQTMRequestUri(Url.QSC_GET_FOLDER_ISSUE, null, null), request);
	
	        if(responseCreator.getIsSuccess()) {
				
				JSONObject responseObject = new JSONObject(responseCreator.getResponse());
				
				JSONArray dataArray = null;
				dataArray = responseObject.getJSONArray("result");
				
				for(int i=0;i<dataArray.length(); i++) {
					JSONObject dataObject = dataArray.getJSONObject(i);
					
					String folders = dataObject.get("folderIds").toString();
					
					
					IssueDetailModel model = issueDetails.get(dataObject.get("testCaseKey"));
					model.setFolderIds(new ArrayList<String>(Arrays.asList(folders.split(","))));
					IssueMapping.getInstance().addProjectIds(dataObject.get("project_id").toString());
				}

	        }
	        
		}catch (Exception e) {
				// Any failure is printed and swallowed, so the models are still returned, only
				// without folder ids.
				e.printStackTrace();
		}


	}

}
