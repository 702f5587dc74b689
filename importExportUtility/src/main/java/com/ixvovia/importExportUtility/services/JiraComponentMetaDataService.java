/*
 * Creates in Jira the components named in the imported file that the project lacks, and maps each
 * file component name to the Jira component to use. The background task walks the names held in
 * the shared IssueMapping and matches each one, ignoring case, against the project's existing
 * components. It calls createComponents only for names with no match. Both paths record their
 * result in IssueMapping, so later steps that read the component maps depend on this task having
 * finished. Creation failures are reported through the caller's errorFlagObj, not through the
 * task's result.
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
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.util.HashSet;
import java.util.Iterator;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class JiraComponentMetaDataService extends Service<Boolean> {

	ProjectDetails srcProjectDetails = null;
	IssueMapping issueMapping = IssueMapping.getInstance();
	/**
	 * This object belongs to the caller; its "flag" field is set to false when a creation fails
	 * and is never set back to true here.
	 */
	ObjectNode errorFlagObj;
	
	public JiraComponentMetaDataService(ProjectDetails SrcProjectDetails, ObjectNode errorFlagObj) {
		this.srcProjectDetails = SrcProjectDetails;
		this.errorFlagObj =errorFlagObj;
	}
	
	
	
	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				MyLogger.debug("ENTRY :: JIRA Components Process End.");
				(LogManager.getInstance()).writeData("Creating Components...");
				
				/* Start Components Process from here.*/
				Components[] srcComponents = srcProjectDetails.getComponents();
				// flag stays true until a matching project component is found, which means the
				// name still has to be created.
				boolean flag = true;
				int completed = 0;
				int totalComponents = 0;
				int created = 0;
				HashSet<String> fileComponents=issueMapping.getcomponents();
				totalComponents = fileComponents.size();
				Iterator<String> fileComponentsIterator = fileComponents.iterator();
				while (fileComponentsIterator.hasNext()) {
					flag = true;
					String componentName = fileComponentsIterator.next();
					int j = 0;
					// The scan stops at the first match that ignores case; for example, file name
					// "ui" matches project component "UI", so "ui" is mapped to the Jira spelling
					// "UI".
					while (j < srcComponents.length) {

						if (!componentName.equalsIgnoreCase(srcComponents[j].getName())) {
							j++;
						} else {
							// component already exists in the project
							flag = false;
							issueMapping.setcomponentMapValues(componentName, srcComponents[j].getName());
							MyLogger.debug("Already Available Components :- " + componentName);
							(LogManager.getInstance()).writeData("Already Available Components :- " +componentName);
					        issueMapping.setJiraComponent(componentName, srcComponents[j]);
							break;
						}
					}
					// A failed creation does not stop the loop; the remaining names are still
					// processed and each one is counted in completed.
					if (flag) {
						Components temp = new Components();
						temp.setName(componentName);
						temp.setDescription(componentName);
						
						if(!createComponents(temp, srcProjectDetails)){
							errorFlagObj.put("flag", false);
						}else{
							created++;
						}
					}
					completed++;
					updateProgress(completed, totalComponents);
				}

				// With no names the loop never runs, so progress is set to 1 of 1 to show the task
				// as done.
				if(totalComponents == 0){
					(LogManager.getInstance()).writeData("No Components.");
					MyLogger.debug("Now any Components.");
					updateMessage("No Components.");
					updateProgress(1, 1);
				}else{
					(LogManager.getInstance()).writeData(created + " Components Created.");
					MyLogger.debug(created + " Created.");
					updateMessage(created + " Created.");
				}
				MyLogger.debug("EXIT :: JIRA Components Process End.");
				// This returns true even when some creations failed, so callers must read
				// errorFlagObj to learn about failures.
				return true;
			}
		};

		return task;
	}
	
	
	
	/**
	 * Posts one component built from the given name and description plus the project's key and
	 * numeric id. On success it stores the id from the response on the passed component and maps
	 * the name to itself. It returns false on a rejected request or on any exception, such as a
	 * non-numeric project id that makes Integer.parseInt throw.
	 */
	public Boolean createComponents(Components component, ProjectDetails projectdetail) {
		
		RequestCreator req = new RequestCreator();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode requestJson = JsonNodeFactory.instance.objectNode();
		Response response = null;
		Components comp = new Components();
		comp.setName(component.getName());
		comp.setDescription(component.getDescription());

		try {
			requestJson = (ObjectNode) mapper.convertValue(comp, JsonNode.class);
			requestJson.put("project", projectdetail.getKey());
			requestJson.put("projectId", Integer.parseInt(projectdetail.getId()));

			String request = mapper.writeValueAsString(requestJson);

			response = req.sendPOST(Url.getJiraRequestUriOnly(Url.JIRA_COMPONENT, null, null), request);
			if (!response.getIsSuccess()) {

				// The error body is parsed as a JSON object so that its errorMessages and errors
				// fields can be logged.
				ObjectNode errorMessage = (ObjectNode) mapper.readTree(response.getErrorMessage());
				(LogManager.getInstance()).writeData("Creating New Components :- " + component.getName() + " Failed. Error Message :- " +errorMessage.get("errorMessages") + errorMessage.get("errors"));
				
				MyLogger.debug("Error - " + response.getErrorMessage());
					return false;
			}

			ObjectNode componentJson = (ObjectNode) mapper.readTree(response.getResponse());
			component.setId(componentJson.get("id").asText());

			(LogManager.getInstance()).writeData("Creating New Components :- " + component.getName() + " Successfully.");
			MyLogger.debug("New Components Created. :- " + component.getName());
			issueMapping.setcomponentMapValues(component.getName(), component.getName());
			issueMapping.setJiraComponent(component.getName(), component);
			return true;
		} catch (Exception e) {
			MyLogger.error("Error", e);
			return false;
		}
	}
}
