/*
 * Static slot holding one JSON object of issues for the whole process; the setter replaces it.
 */
package com.ixvovia.importExportUtility.model;

import org.json.JSONObject;

public class JiraIssueModel
{
	private static JSONObject jsonIssueList;

	public static JSONObject getJsonIssueList() {
		return jsonIssueList;
	}

	public static void setJsonIssueList(JSONObject jsonIssue) {
		JiraIssueModel.jsonIssueList = jsonIssue;
	}
    
}
