/*
 * Runs as a JavaFX background service that, for a standard file, gathers each imported issue row
 * that has at least one automation id and a Jira issue id. These rows go into one JSON array,
 * which is sent in a single bulk POST to QTM. A failed response only sets "flag" to false in the
 * errorFlagObj shared with the caller, and the task itself still returns true. For a non-standard
 * file nothing is sent and the progress is set straight to complete.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.util.HashSet;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AutomationAttributesSettingService extends Service<Boolean> {

	IssueMapping issueMapping = IssueMapping.getInstance();
	ObjectMapper mapper = new ObjectMapper();
	RequestCreator req = new RequestCreator();
	/**
	 * Shared with the caller; this service only ever writes false under "flag" and never resets
	 * it.
	 */
	ObjectNode errorFlagObj;
	private boolean isStandatdFile;
	
	public AutomationAttributesSettingService(ObjectNode errorFlagObj,boolean isStandardFile) {
		this.errorFlagObj = errorFlagObj ;
		this.isStandatdFile = isStandardFile;
	}
	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {
			protected Boolean call() throws Exception {
				
				if(isStandatdFile){
				MyLogger.debug("ENTRY :: AutomationAttributesSettingService");
				LogManager.getInstance().writeData("Automation Processing...");
				
				Map<String, FileRowIssue> issueCollection = issueMapping.getIssueCollectionMap();
				int completed = 0;
				int total = 1;
				HashSet<String> filePlatforms = issueMapping.getPlatforms();
				total += filePlatforms.size();
				
				ArrayNode automationArray = JsonNodeFactory.instance.arrayNode();
				for (String key : issueCollection.keySet()) {
					FileRowIssue issueobj = issueCollection.get(key);
					  // A row is dropped only when both automation ids are null or empty; e.g.
					  // automationId1 "" with automationId2 "A7" is kept and both values are sent.
					  if ((issueobj.getAutomationId1() == null || issueobj.getAutomationId1().isEmpty())
						&& (issueobj.getAutomationId2() == null || issueobj.getAutomationId2().isEmpty()))
					  
					  continue;
					  
				  // Each entry must name an issue, so a row whose Jira issue id is null or empty
				  // is also skipped.
				  ObjectNode issueJson = JsonNodeFactory.instance.objectNode(); if
				  (issueobj.getJiraIssueId() == null || issueobj.getJiraIssueId().isEmpty())
				  continue;
				  
				  issueJson.put("issueId", issueobj.getJiraIssueId());
				  issueJson.put("automationId1", issueobj.getAutomationId1());
				  issueJson.put("automationId2", issueobj.getAutomationId2());
				  
					// Only non-cloud installs get the current user's key in each entry; cloud
					// entries carry the three issue fields alone.
					if (!Url.isCloud()) {
						issueJson.put("userkey", UserManager.currentUser.getKey());

					}
				  automationArray.add(issueJson);
				  
				  }
				 
				 
				
				
				
				// With no qualifying rows no request is made and the progress is left unchanged.
				if (automationArray.size() > 0) {
					String request = mapper.writeValueAsString(automationArray);
					Response response = req.sendPOST(Url.getQTMRequestUri(Url.QSC_ADD_BULK_AUTOMATION, null, null),request);
					completed++;
					if(response.getIsSuccess()) {
					updateProgress(completed, total);
					MyLogger.debug("SUCCESS :: Automation");
					LogManager.getInstance().writeData("Automation Success.");
					}else {
						// The full request body is written to the debug log only on failure, so
						// the rejected payload can be seen there.
						MyLogger.debug(request);
						updateProgress(completed, total);
						MyLogger.debug("FAIL :: Automation");
						// mark the import as failed when Automation fails.
						errorFlagObj.put("flag", false);
						LogManager.getInstance().writeData("Automation Failed.");
					}
				} else {
					MyLogger.debug("No Need of Automation.");
				}
				MyLogger.debug("EXIT :: AutomationAttributesSettingService");
				}else{
					MyLogger.debug("No Automation Attributes");
					updateMessage("No Automation Attributes");
					LogManager.getInstance().writeData("No Automation Attributes");
					updateProgress(1, 1);	
				}
				return true;
			}
		};
		return task;
	}
}
