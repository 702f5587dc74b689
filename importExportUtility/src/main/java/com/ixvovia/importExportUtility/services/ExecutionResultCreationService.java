/*
 * For a standard file, reads the project's existing result statuses from QTM and stores them on
 * the IssueMapping singleton. It then compares each distinct status named in the file against them
 * and creates the missing ones one by one. The cloud service returns all statuses in one call,
 * while the server service is read page by page through fetchResultStatusFromServer. A failed
 * creation sets "flag" to false in the shared errorFlagObj, but the task still returns true and
 * reports how many statuses it created. For a non-standard file it only reports that there are no
 * result statuses.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.controller.ImportController;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.QTMConnectExecutionStatus;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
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

public class ExecutionResultCreationService extends Service<Boolean>  {
	IssueMapping issueMapping = IssueMapping.getInstance();
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	ObjectNode errorFlagObj;
	private boolean isStandardFile;
	
	public ExecutionResultCreationService(ObjectNode errorFlagObj,boolean isStandardFile) {
		this.errorFlagObj = errorFlagObj ;
		this.isStandardFile = isStandardFile;
	}

	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {
			protected Boolean call() throws Exception {
				if(isStandardFile) {
				MyLogger.debug("ENTRY :: ExecutionResultCreationService");
				LogManager.getInstance().writeData("Creating Result Status...");
				int completed = 0;
				int totalStatus = 0;
				int created = 0;
				
				HashSet<String> fileExecutionResult = issueMapping.getExecutionResults();
				
				// The project id comes from the static ImportController instance, so a source
				// project must be selected before this service starts.
				String id = ImportController.instance.srcProjectDetails.getId();
				QTMConnectExecutionStatus[] qtmconnectExecStatus = null;
				List< QTMConnectExecutionStatus > qtmConnectStatusList = new ArrayList<>();

				// If the cloud request fails the list stays empty, so every status in the file is
				// treated as missing and a creation is tried for each.
				if(Url.isCloud()) {
					final HashMap <String,String> param = new HashMap<String, String>();
	
					param.put("projectId",id);
	
					Response qtmstatusResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_RESULT_STATUS, null, param));
	
					if (qtmstatusResponse.getIsSuccess()) {
	
						JsonNode qtmstatusNode = mapper.readTree(qtmstatusResponse.getResponse());
	
						JsonNode data = qtmstatusNode.path("data");
	
						qtmconnectExecStatus = mapper.convertValue(data, QTMConnectExecutionStatus[].class);
	
						for (int k = 0; k < qtmconnectExecStatus.length; k++) {
	
							qtmConnectStatusList.add(qtmconnectExecStatus[k]);
	
						}
	
					}
				}else {
					// The empty list is filled in place by the pager, and the same object is
					// returned.
					qtmConnectStatusList = fetchResultStatusFromServer(qtmConnectStatusList,id,0);
				}
				
				// The list is stored before any creation, so statuses created below are not in it.
				issueMapping.setQtmConnectStatusList(qtmConnectStatusList);
				totalStatus = totalStatus + fileExecutionResult.size();
				Iterator<String> fileExec = fileExecutionResult.iterator();
				while (fileExec.hasNext()) {
					Boolean flag = false;
					String Status = fileExec.next();
					for (int i = 0; i < qtmConnectStatusList.size(); i++) {
						// Names are compared case-insensitively, so a file status "passed" matches
						// an existing "Passed" and is not created again.
						if (qtmConnectStatusList.get(i).getResultType().equalsIgnoreCase(Status)) {
							flag = true;
							break;
						}
					}
					// completed counts every file status, found or not, while created counts only
					// successful creations.
					completed++;
					if (flag) {
						LogManager.getInstance().writeData("Already Available Result :- "+Status+"");
						updateProgress(completed, totalStatus);
						MyLogger.debug("true - " + Status);
					} else {
						MyLogger.debug("false - " + Status);
						if(createExecutionResult(id, Status)) {
							created ++;
						}
						updateProgress(completed, totalStatus);
					}
				}
				updateProgress(completed, totalStatus);
				// Forces the bar to full, which also covers a file with no statuses where
				// totalStatus stays 0.
				updateProgress(1, 1);	
				updateMessage(created+" Created.");
				LogManager.getInstance().writeData(created+" Result Status Created.");
				MyLogger.debug("EXIT :: ExecutionResultCreationService");
				}else {
					MyLogger.debug("No Result Status");
					updateMessage("No Result Status");
					LogManager.getInstance().writeData("No Result Status");
					updateProgress(1, 1);	
				}
				return true;
			}
		};
		return task;
	}

	/**
	 * Builds the creation body with the project id and field names that differ by deployment.
	 * Cloud sends resultType, priority -1, color and textColor, plus the user key as a query
	 * parameter; server sends name, backColor and foreColor. Returns true only on a successful
	 * response, and every failure path also sets "flag" to false in errorFlagObj.
	 */
	private Boolean createExecutionResult(String id, String Name) {
		try {
			Response executionStatusResponse = null;
			ObjectNode requestJson = JsonNodeFactory.instance.objectNode();
			requestJson.put("projectId", id);
			
			if(Url.isCloud()) {
				requestJson.put("priority", -1);
				requestJson.put("resultType", Name);
				// A color map entry holds "background,text": e.g. "#00AA00,#FFFFFF" gives color
				// #00AA00 and textColor #FFFFFF, while a name with no entry gets the default
				// colors.
				if (issueMapping.getStatusColorMap().containsKey(Name)) {
					String color = issueMapping.getStatusColorMap().get(Name);
					String[] colors = color.split(",");
					// An entry without a comma has no second part, so this index throws and the
					// catch below reports failure.
					requestJson.put("textColor", colors[1]);
					requestJson.put("color", colors[0]);
				} else {
					requestJson.put("textColor", Constants.RESULT_STATUS_FONT_COLOR);
					requestJson.put("color", Constants.RESULT_STATUS_BACK_COLOR);
				}
				
				String statusRequest = mapper.writeValueAsString(requestJson);
				
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("user_key", UserManager.currentUser.getKey());
				
				executionStatusResponse = request.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_RESULT_STATUS, null, param), statusRequest);
			}else {
				requestJson.put("name", Name);
				if (issueMapping.getStatusColorMap().containsKey(Name)) {
					String color = issueMapping.getStatusColorMap().get(Name);
					String[] colors = color.split(",");
					requestJson.put("foreColor", colors[1]);
					requestJson.put("backColor", colors[0]);
				} else {
					requestJson.put("foreColor", Constants.RESULT_STATUS_FONT_COLOR);
					requestJson.put("backColor", Constants.RESULT_STATUS_BACK_COLOR);
				}
				
				String statusRequest = mapper.writeValueAsString(requestJson);
				
				executionStatusResponse = request.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_RESULT_STATUS, null, null), statusRequest);
			}
			
			if(executionStatusResponse.getIsSuccess()){
				LogManager.getInstance().writeData("New ResultStatus Created. :- "+ Name);
				MyLogger.debug(executionStatusResponse.getResponse());
				return true;
			}else {
				errorFlagObj.put("flag", false);
				LogManager.getInstance().writeData("Creating New Result :- " + Name + " Failed due to "+executionStatusResponse.getErrorMessage());
				MyLogger.debug("Creating New Result :- " + Name + " Failed."+executionStatusResponse.getErrorMessage());
				return false;
			}
			
		} catch (Exception e) {
			MyLogger.debug("ERROR: result status");
			errorFlagObj.put("flag", false);
			return false;
		}
	}
	
	/**
	 * Requests one page at the given offset and appends its result.executionResults to list. It
	 * recurses while total minus offset exceeds maxResults, moving the offset by maxResults each
	 * time. With total 120 and maxResults 50 it asks for offsets 0, 50 and 100, then stops since
	 * 20 is not above 50. The recursive result is not used because every call fills the same list,
	 * and a failed page stops paging and returns what was gathered so far.
	 */
	private List<QTMConnectExecutionStatus> fetchResultStatusFromServer(List< QTMConnectExecutionStatus > list,String id,int offset) throws JsonProcessingException, IOException {
		final HashMap <String,String> param = new HashMap<String, String>();
		param.put("offset", Integer.toString(offset));
		param.put("projectId",id);
		Response qtmResultResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_RESULT_STATUS, null, param));
		if (qtmResultResponse.getIsSuccess()) {
			
			JsonNode qtmResultNode = mapper.readTree(qtmResultResponse.getResponse());
			JsonNode result = qtmResultNode.path("result");
			JsonNode results = result.path("executionResults");
			QTMConnectExecutionStatus[]  resultsArray = mapper.convertValue(results, QTMConnectExecutionStatus[].class);
			
			for (int k=0; k<resultsArray.length; k++)
			{	
				list.add(resultsArray[k]);
			}
			JsonNode totalResults = result.path("total");
			JsonNode maxResults = result.path("maxResults"); 
			if(!totalResults.isNull() && !maxResults.isNull())
			{	
				if((totalResults.asInt() - offset) > maxResults.asInt())
				{	
					fetchResultStatusFromServer(list, id, offset+maxResults.asInt());
				}
			}
		}
		return list;
		
	}
}
