/*
 * Fetches Jira's priority list on a background JavaFX task and registers each priority in the
 * shared JiraPriority singleton. The result is true once every priority has been added; any
 * exception while requesting, parsing or converting is logged and yields false.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.IssueModel.Priority;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.JiraPriority;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PriorityFetchingService extends Service<Boolean>{

	JiraPriority priorityMapping = JiraPriority.getInstance();
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	
	@Override
	protected Task<Boolean> createTask() {
		
		Task<Boolean> task = new Task<Boolean>() {
		
			@Override
			protected Boolean call() {
				try {
						Response priorityResponse = request.sendGET(Url.getJiraRequestUriOnly(Url.JIRA_GET_PRIORITY, null, null));
						
						JsonNode priorityNode = mapper.readTree(priorityResponse.getResponse());
						
						// The response body is expected to be a JSON array that maps directly onto
						// Priority objects.
						Priority[] prioritys = mapper.convertValue(priorityNode, Priority[].class);
						
						// If an exception occurs partway through, the priorities already added
						// stay registered.
						for (Priority prio : prioritys) {
							priorityMapping.addJiraPriority(prio);
						}
						return true;
				}				
				catch (Exception e) {
					MyLogger.error("Error in fetching Priority", e);
					return false;
				}
			}
		};
	return task;
	}
}
