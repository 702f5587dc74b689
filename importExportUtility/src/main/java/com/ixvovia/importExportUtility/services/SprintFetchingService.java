/*
 * Loads the future and active sprints of one project's boards from Jira into the shared
 * IssueMapping, as a background JavaFX service whose task result is true on success and false on
 * any exception. The task first collects every board id for projectId page by page, then, per
 * board, collects sprints page by page and passes them to IssueMapping.addSprint. setProjectId
 * must be called before the service starts, since the task reads the field when it runs.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.Sprint;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SprintFetchingService extends Service<Boolean> {

	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	/**
	 * Sent as the projectKeyOrId query parameter when listing boards; it is null until
	 * setProjectId is called.
	 */
	String projectId=null;
	IssueMapping issueMapping = IssueMapping.getInstance();
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	@Override
	protected Task<Boolean> createTask() {
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() {
				List<String> boardIds=new ArrayList<String>();
				List<Sprint> sprints = new ArrayList<Sprint>();
				try {
					// Both fetch helpers fill the list they are given and return that same list.
					boardIds = fetchBoardFromProjects(boardIds,projectId,0);
					for (String boardId : boardIds) {
						sprints = fetchSprintFromBoard(boardId, sprints,projectId,0);
						for (Sprint sprint : sprints) {
							issueMapping.addSprint(sprint);
						}
					}
					return true;
					
				} catch (Exception e) {
					MyLogger.error("Error in fetching Sprint Fields", e);
					return false;
				}
			}
		};
		return task;
	}
	
	/**
	 * Appends the ids of one page of boards, starting at offset, to list, and recurses for the
	 * next page. A failed response adds nothing and returns the list as it was.
	 */
	private List<String> fetchBoardFromProjects(List<String> list,String projectId,int offset) throws JsonProcessingException, IOException {
		HashMap<String, String> param=new HashMap<String, String>();
		param.put("startAt", Integer.toString(offset));
		param.put("projectKeyOrId", projectId);
		Response boardResponse = request.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_BOARD, null, param));
		if (boardResponse.getIsSuccess()) {
			JsonNode boardNode = mapper.readTree(boardResponse.getResponse());
			JsonNode result = boardNode.get("values");
			for (JsonNode jsonNode : result) {
				list.add(jsonNode.get("id").asText());
			}
			// -1 marks a response with no total, in which case only the first page is read.
			int totalResults=-1;
			if (boardNode.has("total")) {
					totalResults = boardNode.path("total").asInt();
			}
			int maxResults = boardNode.path("maxResults").asInt();
			// Pages on while more than one page remains past offset: with total 120 and maxResults
			// 50, offsets 0 and 50 recurse and offset 100 stops, since 120 - 100 = 20. The
			// recursive result is not reassigned because it adds to the same list.
			if(totalResults!=-1 && maxResults>0 && totalResults-offset>maxResults){
				fetchBoardFromProjects(list,projectId, offset + maxResults);
			}
		}
		return list;
	}

	/**
	 * Same paging as fetchBoardFromProjects, but for one board's sprints, asking only for future
	 * and active ones and mapping each JSON value onto a Sprint with Jackson.
	 */
	private List<Sprint> fetchSprintFromBoard(String boardId,List<Sprint> list,String projectId,int offset) throws JsonProcessingException, IOException {
		HashMap<String, String> param=new HashMap<String, String>();
		param.put("startAt", Integer.toString(offset));
		param.put("state", "future,active");
		Response sprintResponse = request.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_SPRINT, boardId, param));
		if (sprintResponse.getIsSuccess()) {
			JsonNode sprintNode = mapper.readTree(sprintResponse.getResponse());
			JsonNode result = sprintNode.get("values");
			Sprint[] resultsArray = mapper.convertValue(result, Sprint[].class);
			for (Sprint sprint : resultsArray) {
				list.add(sprint);
			}
			int totalResults=-1;
			if (sprintNode.has("total")) {
					totalResults = sprintNode.path("total").asInt();
			}
			int maxResults = sprintNode.path("maxResults").asInt();
			if(totalResults!=-1 && maxResults>0 && totalResults-offset>maxResults){
				fetchSprintFromBoard(boardId,list, projectId, offset + maxResults);
			}
		}
		return list;
	}
}
