/*
 * Holds values shared across the utility: batch sizes and size limits, Excel column header texts,
 * issue type names, FXML resource paths, result status colours, sheet names, import mode labels
 * and Jira default field names. It also provides one URL-encoding helper. Most fields are public
 * static and not final, so any class can change them while the program runs. The FXML paths are
 * classpath-relative, the way the dialog stages load them through the class loader.
 */
package com.ixvovia.importExportUtility.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class Constants {
	
	/**
	 * Mutable global flag, false until some code sets it; every reader sees the same value.
	 */
	public static boolean importSelected = false;
	
	/*
	 * Configurable variable Start 
	 * ---------------------------------------------
	 * You can (only) change below values(value should have number)
	 */
	
	public static int JIRA_ISSUE_BETCH = 5;
	
	/**
	 * Like the other values in this block, this is a plain integer count read by other code;
	 * changing it changes batching everywhere it is used.
	 */
	public static int QTM_SYNC_BETCH = 10;
	
	public static int QTM_FOLDER_SYNC = 10;
	
	public static int QTM_OVERRIDE_BETCH = 20;
	
	public static int JIRA_BATCH_SIZE = 50;

	/**
	 * Character limit of 255, kept as a plain int.
	 */
	public static int JIRA_CHAR_LIMIT = 255;
	
	/**
	 * 5*1024 evaluates to 5120.
	 */
	public static int STEP_UNIT_SIZE_LIMIT = 5*1024;
	
	public static int PLATFORM_SIZE_LIMIT = 25;
	
	public static int RESULT_STATUS_LIMIT = 25;
	
	public static int EXECUTION_BATCH_LIMIT = 10;
	
	public static String apiTokenHelpLink = "https://docs.example/wiki/pages/Login+using+API+Token";

	/*
	 * Configurable variable End----------------------------------------------
	 */
	
	
	// Excel header names
	// common in both Sheet
	public static String issueId = "Issue Key";
	public static String issueType = "Issue Type" ;
	public static String summary = "Summary";
	public static String discription = "Description";
	public static String priority = "Priority";
	public static String versions = "Versions";	
	public static String components = "Components";	
	public static String labels = "Labels";
	public static String testData = "Test Data";

	// TEST AUTHORING Sheet
	
	public static String expectedResults = "Expected Result";
	public static String platform = "Platform";
	public static String automationId1 = "Automation Id 1";
	public static String automationId2 = "Automation Id 2";
	
	public static String sublevel = "SubLevel";
	public static String attachment = "Attachment";
	public static String folderPath = "Folder Path";	

	// TEST EXECUTION Sheet
	public static String testRunId = "Test Run Key";
	public static String storyId = "Story Key";
	public static String scenarioId = "Test Scenario Key";
	public static String testcaseId = "Test Case Key";
	public static String testStepId = "Test Step Id";
	public static String resultStatus = "Result Status";
	public static String comment = "Comment";
	public static String duration = "Duration";
	public static String errorName = "Error Name";
	public static String message = "Message";
	public static String errorMessage = "Error Message";
	public static String stacktrace = "Stacktrace";
	public static String errorMetadata = "Error Metadata";
	public static String actualResult = "Actual Result";	
	public static String defectKeys = "Defect Keys";		
	
	/**
	 * Status-mapping sheet headers: status name, then its colours.
	 */
	public static String status = "Status";
	public static String backGroundColor = "Background Color";
	public static String textColor = "Text Color";
	
	/**
	 * Issue type display names, compared as exact strings.
	 */
	public static String TYPE_TEST_RUN			= "Test Run";
	
	public static String TYPE_STORY 					= "Story";
	
	public static String TYPE_TEST_SCENARIO 			= "Test Scenario";
	
	public static String TYPE_ACTION_STEP 			= "Action Step";
	
	public static String TYPE_TEST_CASE 				= "Test Case";
	
	public static String TYPE_STEP_UNIT 				= "Step Unit";
	
	public static String TYPE_TEST_STEP 				= "Test Step";
	
	public static String TYPE_EPIC 			= "Epic";

	public static String TYPE_SUB_TASK 			= "Sub-task";

	//sheet and fxml loaders
	
	public static String IMPORT_EXPORT_SELECTION_SCREEN = "view/ImportExportSelection.fxml";

	public static String LOGIN_SCREEN 					= "view/LoginForm.fxml";
	
	public static String IMPORT_SCREEN 					= "view/Import.fxml";
	
	public static String EXPORT_SCREEN 					= "view/Export.fxml";
	
	public static String EXPORT_PROCESS_DIALOG 			= "view/ExportProcessDialog.fxml";
	
	public static String IMPORT_PROCESS_DIALOG 			= "view/ImportProcessDialog.fxml";

	
	// Result status colors and sheet names
	
	public static String RESULT_STATUS_FONT_COLOR = "#FFFFFF";
	
	public static String RESULT_STATUS_BACK_COLOR = "#12A3A8";
	
	/**
	 * Sheet names as they appear in the workbook.
	 */
	public static String SHEET_ISSUE = "TEST AUTHORING";
	
	public static String SHEET_EXECUTION = "TEST EXECUTION";
	
	public static String SHEET_STATUS_MAPPING = "STATUS MAPPING";
	
	// Default fields
	
	public static final List<String> defaultFields = Arrays.asList("Issue Type", "Project", "Fix Version/s", "Priority", "Component/s", "Summary", "Description", "Priority", "Fix Version/s", "Labels");
	
	// Import modes
	
	public static final String create = "Create New";
	
	public static final String append = "Add to existing";
	
	public static final String override = "Replace all with";
	
	// Default fields Mapping
	
	
	public static final String jiraKey = "Key";
	
	public static final String jiraIssueType = "Issue Type";
	
	public static final String jiraSummary = "Summary";
	
	public static final String jiraDescription = "Description";
	
	public static final String jiraPriority = "Priority";
	
	public static final String jiraFixVersion = "Fix Version/s";
	
	public static final String jiraComponants = "Component/s";
	
	public static final String jiraLabels = "Labels";
	
	/**
	 * Prefix string for custom field names.
	 */
	public static final String customFieldPref = "CustomField";
	
	public static final String affectedVersion = "Affects Version/s";
	
	/**
	 * Mapping value meaning no custom field is chosen.
	 */
	public static final String defaultCustomFieldMapValue = "None";
	
	
	/**
	 * Form-style URL encoding in UTF-8, e.g. "Fix Version/s" becomes "Fix+Version%2Fs"; null is
	 * returned only if UTF-8 were unsupported, which the Java platform rules out.
	 */
	public static String getEncodedString(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MyLogger.error("Error in encoding URL params", e);
			return null;
		}
	}

}
