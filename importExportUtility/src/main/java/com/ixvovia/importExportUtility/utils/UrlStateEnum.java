/*
 * Maps each constant name to a path template that Url appends to a host, in three groups: JIRA_
 * for the source host's own API, QS_ for server mode and QC_ for cloud mode. Url finds entries
 * with valueOf on a built name, so renaming a constant breaks lookup. Each QS_ entry needs a QC_
 * twin with the same suffix for a call to work in both modes. A %s marks where Url puts the path
 * parameter.
 */
package com.ixvovia.importExportUtility.utils;

public enum UrlStateEnum {
	//Jira-client Server mapping
	JIRA_LOGIN("/rest/auth/1/session"),
	JIRA_SERVER_INFO("/rest/api/latest/serverInfo"),
	JIRA_MYSELF("/rest/api/2/myself"),
	JIRA_PERMISSION("/rest/api/2/mypermissions"),
	JIRA_PROJECT("/rest/api/2/project/%s"),
	JIRA_BULK_ISSUE("/rest/api/2/issue/bulk"),
	JIRA_PRIORITY("/rest/api/2/priority"),
	JIRA_COMPONENT("/rest/api/2/component"),
	JIRA_VERSION("/rest/api/2/version"),
	JIRA_REST_API_GET_ISSUE_DETAILS("/rest/api/2/search"),
	JIRA_ISSUE_TYPE_DETAILS("/rest/api/2/field"),
	JIRA_BOARD("/rest/agile/1.0/board"),
	/**
	 * The path parameter fills %s, and a null one leaves /rest/agile/1.0/board//sprint.
	 */
	JIRA_SPRINT("/rest/agile/1.0/board/%s/sprint"),
	JIRA_ISSUE_EDIT("/rest/api/2/issue/%s"),
	JIRA_ISSUE_ATTACHMENT("/rest/api/2/issue/%s/attachments"),
	//QMETRY client server mapping
	QS_CHECK_PLUGIN("/rest/qtm/latest/utilityapi/license"),
	QS_CHECK_API_KEY("/rest/qtm/latest/utilityapi/verifyAPIKey"),
	QS_ASSOCIATE_TS_STORY("/rest/qtm/latest/utilityapi/bulkAssociateTsToStory"),
	QS_ASSOCIATE_AS_TS("/rest/qtm/latest/utilityapi/bulkAssociateAsToTs"),
	QS_BULK_STEP_UNIT("/rest/qtm/latest/utilityapi/addBulkStepUnits"),
	QS_ADD_BULK_AUTOMATION("/rest/qtm/latest/utilityapi/addBulkAutomationAttributes"),
	/**
	 * Takes the path parameter in server mode, while QC_ADD_BULK_RUN_PLATFORM has no %s and drops
	 * it.
	 */
	QS_ADD_BULK_RUN_PLATFORM("/rest/qtm/latest/utilityapi/%s/addBulkPlatformsToTestRuns"),
	QS_ADD_PLATFORM("/rest/qtm/latest/utilityapi/platform"),
	/**
	 * Same path as QS_ADD_PLATFORM, so both give identical URIs and only the request the caller
	 * sends differs; the result status pair below works the same way.
	 */
	QS_GET_PLATFORM("/rest/qtm/latest/utilityapi/platform"),
	QS_ADD_RESULT_STATUS("/rest/qtm/latest/utilityapi/executionresult"),
	QS_GET_RESULT_STATUS("/rest/qtm/latest/utilityapi/executionresult"),
	QS_BULK_EXECUTION("/rest/qtm/latest/utilityapi/%s/addBulkTestExecutions"),
	QS_REST_API_GET_EXHAUSTIVE_ISSUE_LIST("/rest/qtm/latest/utilityapi/getExhaustiveIssueList"),
	QS_REST_API_GET_TEST_EXECUTIONS("/rest/qtm/latest/utilityapi/getExhaustiveExecutionList"),
	QS_GET_REMOVE_ASSOCIATION("/rest/qtm/latest/utilityapi/removeMapping"),
	QS_GET_FOLDER_ISSUE("/rest/qtm/latest/utilityapi/getFolderDetail"),
	QS_GET_ABSOULTE_FOLDER_PATH("/rest/qtm/latest/utilityapi/getAbsoultePaths"),
	QS_SYNC_FOLDER_ISSUE("/rest/qtm/latest/utilityapi/FolderSync"),
	QS_BLANK_STORY("/rest/qtm/latest/utilityapi/getBlankStory"),
	//QMETRY cloud server mapping 
	QC_CHECK_PLUGIN("/rest/atlassian-connect/1/addons/%s"),
	QC_CHECK_API_KEY("/api/verifyAPIKey.do"),
	QC_ASSOCIATE_TS_STORY("/api/bulkAssociateTsToStory.do"),
	QC_ASSOCIATE_AS_TS("/api/bulkAssociateAsToTs.do"),
	QC_BULK_STEP_UNIT("/api/addBulkStepUnits.do"),
	QC_ADD_BULK_AUTOMATION("/api/addBulkAutomationAttributes.do"),
	QC_ADD_BULK_RUN_PLATFORM("/api/addBulkPlatformsToTestRuns.do"),
	QC_ADD_PLATFORM("/config/addPlatform.do"),
	QC_GET_PLATFORM("/config/getPlatformListForUtility.do"),
	QC_ADD_RESULT_STATUS("/config/createResult.do"),
	QC_GET_RESULT_STATUS("/config/getResultsForUtility.do"),
	QC_BULK_EXECUTION("/api/addBulkTestExecutions.do"),
	QC_REST_API_GET_EXHAUSTIVE_ISSUE_LIST("/api/getExhaustiveIssueList.do"),
	QC_REST_API_GET_TEST_EXECUTIONS("/api/getExhaustiveExecutionList.do"),
	/**
	 * Has no QS_ counterpart, so SYNC_ISSUE resolves only in cloud mode.
	 */
	QC_SYNC_ISSUE("/api/syncIssues.do"),
	QC_GET_REMOVE_ASSOCIATION("/api/removeMapping"),
	QC_GET_FOLDER_ISSUE("/api/getFolderDetail"),
	QC_GET_ABSOULTE_FOLDER_PATH("/api/getAbsoultePaths"),
	QC_SYNC_FOLDER_ISSUE("/api/FolderSync"),
	QC_BLANK_STORY("/api/getBlankStory");
	/**
	 * Set only by the constructor and read through getApi.
	 */
	String api;
	
	private UrlStateEnum(String api){
		this.api = api;
	}
	
	public String getApi(){
		return api;
	}
}
