/*
 * Static slot holding one JSON array of projects for the whole process, replaced whole by
 * setProjectList.
 */
package com.ixvovia.importExportUtility.model;

import org.json.JSONArray;

public class ProjectListBean {
	
	private static JSONArray projectListArray;


	public static void setProjectList(JSONArray projectList) {
	
		ProjectListBean.projectListArray = projectList;
	}
	
	public static JSONArray getProjectList() {
		return ProjectListBean.projectListArray;
	}



}
