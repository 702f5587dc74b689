/*
 * Posts a search for one issue id to the Jira issue-details endpoint through RequestCreator,
 * parses the JSON reply with org.json, and writes the extracted fields onto the caller's
 * ExportIssue. Reading any required key (issues, fields, summary, fixVersions, components, labels,
 * priority) throws a JSONException when it is absent, so a reply missing one leaves the object
 * unchanged.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.model.ExportIssue;

import java.util.ArrayList;

/**
 * Fills a single ExportIssue with its Jira fields.
 */
public class GetTestRunFields {

		/**
		 * Looks up one issue by id and copies summary, description, priority, labels, components
		 * and fixVersions onto the given object, which is then returned. If the search finds no
		 * issue, reading index 0 throws a JSONException.
		 */
		public ExportIssue getTestRunFields(ExportIssue testRun) throws Exception {
			
	String response = "";
				
			// The id is inserted as it stands into the JQL text of the request body.
			String issueId = testRun.getIssueId();
	
			 
			 // For id 10001 the query is "issue =10001". Only the first returned issue is used.
			 String parameters = "{\"jql\": \"issue ="+issueId+"\"" + "  ,\"startAt\": 0,"
			 		+ "\"maxResults\":" + Constants.JIRA_BATCH_SIZE + ","
			 		+ "\"fields\": [\"summary\",\"issueType\",\" fixVersion\",\"description\",\"priority\",\"fixVersions\",\"status\",\"assignee\",\"labels\",\"components\"],"
			 		+ "\"fieldsByKeys\": false}";
	        RequestCreator requestCreator = new RequestCreator();
	        com.ixvovia.importExportUtility.model.Response responseCreator = null;
	        
	        // The request body is the JSON string built above, and the reply text is taken from
	        // the returned Response.
	        responseCreator = requestCreator.sendPOST(Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, null), parameters);
	        
	        response = responseCreator.getResponse();
	        
	        // Request and reply are echoed to standard output for tracing.
	        System.out.println(parameters);
	        System.out.println("restApiGetExhaustiveIssueList : response");
	        System.out.println(response);

	     org.json.JSONObject jsonResponse = new org.json.JSONObject(response);

	     org.json.JSONArray issueArray = jsonResponse.getJSONArray("issues");

	     // Only the first returned issue is read, even though up to JIRA_BATCH_SIZE may be
	     // requested.
	     org.json.JSONObject issueObject = issueArray.getJSONObject(0);

	     org.json.JSONObject fields = issueObject.getJSONObject("fields");

	     String summary = fields.getString("summary");
         // A null or missing description becomes an empty string rather than staying unset.
         String description = "";
         if(!fields.isNull("description")) {
	     description = fields.getString("description");
	     }
	     
	     // Each list starts empty, so an empty JSON array yields an empty list rather than null.
	     ArrayList<String> componentsList = new ArrayList<String>();
	     ArrayList<String> labelsList = new ArrayList<String>();
	     ArrayList<String> versionList = new ArrayList<String>();

	     // Each fix version is an object, and only its name is kept, e.g. [{"name":"1.2"}] gives
	     // ["1.2"].
	     org.json.JSONArray versionArr = fields.getJSONArray("fixVersions");
	     for(int j = 0; j < versionArr.length(); j++){

             org.json.JSONObject versionObject = versionArr.getJSONObject(j);

             String version = versionObject.getString("name");

             versionList.add(version);

          }

	     // Components are handled the same way, keeping each name.
	     org.json.JSONArray componentsArr = fields.getJSONArray("components");
	     for(int j = 0; j < componentsArr.length(); j++){

             org.json.JSONObject componentobj = componentsArr.getJSONObject(j);

             String component = componentobj.getString("name");

             componentsList.add(component);
          }

         // Labels arrive as plain strings, not objects, so each is copied directly.
         org.json.JSONArray labelArr = fields.getJSONArray("labels");
            for(int i = 0; i < labelArr.length(); i++) {
	            	
	            	String label = labelArr.getString(i);
	            	
	            	System.out.println(">>>>>>>>>>>getfield : Action step value");
	            	
	            	System.out.println("label = " + label);
	            	
	            	labelsList.add(label);
	            	
	            }
	        
            // Priority is read as an object, and a JSON null priority makes getJSONObject throw.
            org.json.JSONObject priorityObject = fields.getJSONObject("priority");

	        String priority = priorityObject.getString("name");
	        
	        
	        // The setters run only after every field has been read, so a parse failure leaves the
	        // object untouched.
	        testRun.setSummary(summary);
	        testRun.setDescription(description);
	        testRun.setPriority(priority);
	        testRun.setLabels(labelsList);
	        testRun.setComponents(componentsList);
	        // fixVersions names are stored as the run's affects-version list.
	        testRun.setAffectsVersion(versionList);
	        
	        System.out.println("****************************getFields:issue response**************************************");
	        System.out.println(response);
	        System.out.println("******************************************************************************************");
		 
	// The returned object is the same instance that was passed in.
	return testRun;
		}
}
