/*
 * Creates in Jira the versions named in the imported file's affects-version set that the project
 * lacks, and maps each file version name to the Jira version to use. The task compares each name,
 * ignoring case, with the project's existing versions and records any match in IssueMapping.
 * Otherwise it calls createVersions, which posts the new version and records it in the same way.
 * Creation failures set "flag" to false in the caller's errorFlagObj, while the task itself
 * returns true.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.Components;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.Versions;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.util.HashSet;
import java.util.Iterator;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class JiraVersionMetaDataService extends Service<Boolean> {

	ProjectDetails srcProjectDetails = null;
	IssueMapping issueMapping = IssueMapping.getInstance();
	/**
	 * This object belongs to the caller and is written only when a creation fails, so on success
	 * whatever value it already holds is left as is.
	 */
	ObjectNode errorFlagObj;

	public JiraVersionMetaDataService(ProjectDetails SrcProjectDetails, ObjectNode errorFlagObj) {
		this.srcProjectDetails = SrcProjectDetails;
		this.errorFlagObj = errorFlagObj;
	}

	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {

			@Override
			protected Boolean call() throws Exception {
				(LogManager.getInstance()).writeData("Creating Versions...");
				MyLogger.debug("ENTRY :: JIRA Version Process Start.");
				Versions[] srcVersions = srcProjectDetails.getVersions();
				
				boolean flag = true;
				int completed = 0;
				int totalVersions = 0;
				int created = 0;
				
				HashSet<String> fileVersions=issueMapping.getaffectsVersion();
				totalVersions+=fileVersions.size();
				Iterator<String> fileVersionsIterator = fileVersions.iterator();
				while (fileVersionsIterator.hasNext()) {
					flag = true;
					String ver = fileVersionsIterator.next();
					int j = 0;
					// The scan stops at the first match that ignores case, so file name "v1.0"
					// maps to an existing "V1.0", and the Jira spelling is recorded as the mapped
					// value.
					while (j < srcVersions.length) {

						if (!ver.equalsIgnoreCase(srcVersions[j].getName())) {
							j++;
						} else {
							// version already exists in the project
							flag = false;
							(LogManager.getInstance()).writeData("Already Available Version :- " + ver);
							MyLogger.debug("Already Available Version :- " +ver);
							issueMapping.setversionMapValues(ver, srcVersions[j].getName());
							   issueMapping.setJiraVersions(ver, srcVersions[j]);
							break;
						}
					}
					if (flag) {
						Versions temp = new Versions();
						temp.setName(ver);
						temp.setDescription(ver);
						// On failure the name gets no entry from this service in the version maps,
						// and the loop continues with the next name.
						if(!createVersions(temp, srcProjectDetails)){
							errorFlagObj.put("flag", false);
						}else{
							created++;
						}
					}
					completed++;
					updateProgress(completed,totalVersions);
				}
				// An empty set skips the loop entirely, so progress is forced to 1 of 1 to report
				// completion.
				if(totalVersions == 0){

					updateProgress(1,1);
					updateMessage("No Versions.");
					(LogManager.getInstance()).writeData("No Versions");
					MyLogger.debug("No Versions");
				}else{
					(LogManager.getInstance()).writeData(created + " Versions Created.");
					MyLogger.debug(created + " Created.");
					updateMessage(created + " Created.");
				}
				(LogManager.getInstance()).writeData(IssueMapping.getInstance().getversionMap().size()+" Label Added to Issue.");

				MyLogger.debug("EXIT :: JIRA Version Process End.");
				
				return true;
			}
		};
		return task;
	}


	/**
	 * The request body is built from a Components holder carrying only the version's name and
	 * description, and then the project key and numeric id are added. It returns false on a
	 * rejected request or on any exception, including a non-numeric project id.
	 */
	public Boolean createVersions(Versions version,ProjectDetails projectdetail){		
		RequestCreator req = new RequestCreator();
		ObjectMapper mapper = new ObjectMapper();

		ObjectNode requestJson = JsonNodeFactory.instance.objectNode();
		Response response = null;
		Components comp = new Components();
		comp.setName(version.getName());
		comp.setDescription(version.getDescription());

		try {
			requestJson = (ObjectNode) mapper.convertValue(comp, JsonNode.class);
			requestJson.put("project",projectdetail.getKey());
			requestJson.put("projectId",Integer.parseInt(projectdetail.getId()));

			String request = mapper.writeValueAsString(requestJson);

			response = req.sendPOST(Url.getJiraRequestUriOnly(Url.JIRA_VERSION, null, null), request);
			if (!response.getIsSuccess()) {

				ObjectNode errorMessage = (ObjectNode) mapper.readTree(response.getErrorMessage());
				(LogManager.getInstance()).writeData("Creating New Version :- " + version.getName() + " Failed. Error Message :- "+ errorMessage.get("errorMessages") + errorMessage.get("errors"));
					MyLogger.debug("Error - "+response.getErrorMessage());
				return false;
			}

			ObjectNode verJson = (ObjectNode) mapper.readTree(response.getResponse());
			// The id from Jira's response is stored on the caller's Versions object, and that same
			// instance is then registered in IssueMapping.
			version.setId(verJson.get("id").asText());

			(LogManager.getInstance()).writeData("Creating New Version :- " + version.getName() + " Successfully.");
			
			MyLogger.debug("New Version Created :- " + version.getName());
			issueMapping.setversionMapValues(version.getName(), version.getName());
			issueMapping.setJiraVersions(version.getName(), version);
			return true;
		} catch (Exception e) {
			MyLogger.error("Error", e);
			return false;
		}
	}
}
