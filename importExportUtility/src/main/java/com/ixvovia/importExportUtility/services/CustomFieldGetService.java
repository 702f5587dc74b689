/*
 * Loads the Jira field definitions with one GET request and keeps a subset of them. It keeps every
 * custom field and the assignee, reporter and versions fields by id. Only when the file is not in
 * the standard test case format does it also keep a fixed set of built-in fields matched by name,
 * plus four name-only entries for test data, expected results, sublevel and folder path. Each kept
 * field is registered both in the IssueMapping singleton and in the static jiraCustomFields map
 * keyed by field name. Any exception ends the task with false; otherwise it returns true.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CustomFieldGetService extends Service<Boolean> {
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	boolean isStandardFile;
	/**
	 * Built-in field names accepted for non-standard files; they are compared with the field's
	 * name, case-sensitively, not with its id.
	 */
	Set<String> qtmSupporedFields = new HashSet<>();
	
	public CustomFieldGetService(boolean isStandardFile) {
		this.isStandardFile =isStandardFile;
		qtmSupporedFields.add("Key");
		qtmSupporedFields.add(Constants.jiraIssueType);
		qtmSupporedFields.add(Constants.jiraSummary);
		qtmSupporedFields.add(Constants.jiraDescription);
		qtmSupporedFields.add(Constants.jiraPriority);
		qtmSupporedFields.add(Constants.jiraFixVersion);
		qtmSupporedFields.add(Constants.jiraComponants);
		qtmSupporedFields.add(Constants.jiraLabels);
	}

	/**
	 * Static, so shared by all instances and never cleared here: a later run adds to what earlier
	 * runs left, and a repeated name replaces the value while keeping its first position in the
	 * insertion order.
	 */
	public static Map<String, CustomFields> jiraCustomFields =  new LinkedHashMap<>();
	public static Map<String, CustomFields> getJiraCustomFields() {
		return jiraCustomFields;
	}
	protected Task<Boolean> createTask() {

		Task<Boolean> task = new Task<Boolean>() {
			protected Boolean call() {
				try {
					Response issueFieldResponse = request.sendGET(
							Url.getJiraRequestUriOnly(Url.JIRA_ISSUE_TYPE_DETAILS, null, null));
					// The cast expects the body to be a JSON array; anything else throws, and the
					// catch below returns false.
					ArrayNode fieldNode = (ArrayNode) mapper.readTree(issueFieldResponse.getResponse());
					List<CustomFields> customFields = Arrays
							.asList(mapper.convertValue(fieldNode, CustomFields[].class));
					for (CustomFields customField : customFields) {
						// only take supported custom fields by server when standard test case format file is not provided.
						if(customField.getCustom()) {
							IssueMapping.getInstance().addCustomFields(customField);
							jiraCustomFields.put(customField.getName(), customField);
						}else if(customField.getId().equalsIgnoreCase("assignee") || customField.getId().equalsIgnoreCase("reporter")|| customField.getId().equalsIgnoreCase("versions")) {
							IssueMapping.getInstance().addCustomFields(customField);
							jiraCustomFields.put(customField.getName(), customField);
						}else  if(!isStandardFile &&qtmSupporedFields.contains(customField.getName())) {
							IssueMapping.getInstance().addCustomFields(customField);
							jiraCustomFields.put(customField.getName(), customField);
						}
					}
					if(!isStandardFile) {
						// No id or custom flag is set on these entries, only the name.
						CustomFields customField = new CustomFields();
						customField.setName(Constants.testData);
						IssueMapping.getInstance().addCustomFields(customField);
						jiraCustomFields.put(customField.getName(), customField);
						
						customField = new CustomFields();
						customField.setName(Constants.expectedResults);
						IssueMapping.getInstance().addCustomFields(customField);
						jiraCustomFields.put(customField.getName(), customField);
						
						customField = new CustomFields();
						customField.setName(Constants.sublevel);
						IssueMapping.getInstance().addCustomFields(customField);
						jiraCustomFields.put(customField.getName(), customField);
						
						customField = new CustomFields();
						customField.setName(Constants.folderPath);
						IssueMapping.getInstance().addCustomFields(customField);
						jiraCustomFields.put(customField.getName(), customField);
					}
					
				} catch (Exception e) {
					MyLogger.error("Error in fetching Custom Fields",e);
					return false;
				}

				return true;
			}
		};
		return task;
	}
}
