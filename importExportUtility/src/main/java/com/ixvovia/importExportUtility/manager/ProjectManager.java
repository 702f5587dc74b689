/*
 * Fetches project details from the Jira REST API through RequestCreator and maps the JSON onto
 * ProjectDetails with Jackson. Each call builds its own request and mapper, so no state is kept
 * between calls.
 */
package com.ixvovia.importExportUtility.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;

public class ProjectManager {
	
	/**
	 * A failed request throws an Exception carrying the server's error message. JSON parse errors
	 * also propagate to the caller.
	 */
	public ProjectDetails getProjectByKey(String url, String key) throws Exception {
		RequestCreator req=new RequestCreator();
		ProjectDetails project=null;
		ObjectMapper mapper=new ObjectMapper();
		Response response=req.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_GET_PROJECT,key,null));
		if(response.getIsSuccess()) {
			JsonNode json = mapper.readTree(response.getResponse());
			project=mapper.convertValue(json, ProjectDetails.class);
		}else {
			throw new Exception(response.getErrorMessage());
		}
		return project;
	}
	/**
	 * Uses the same endpoint with no key to list projects. Unlike getProjectByKey, parse errors
	 * are only logged and the method returns null.
	 */
	public ProjectDetails[] getProjects() throws Exception {
		RequestCreator req=new RequestCreator();
		ProjectDetails[] project=null;
		ObjectMapper mapper=new ObjectMapper();
		Response response=req.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_GET_PROJECT,null,null));
		if(response.getIsSuccess()) {
			try {
				JsonNode json = mapper.readTree(response.getResponse());
				project=mapper.convertValue(json, ProjectDetails[].class);
			} catch (JsonProcessingException e) {
				MyLogger.error("Error", e);
			} catch (IOException e) {
				MyLogger.error("Error", e);
			}
		}else {
			throw new Exception(response.getErrorMessage());
		}
		return project;
	}


}
