/*
 * Exports issues by combining Jira and a QTM service. A JQL search pages through Jira and keeps
 * each raw issue by id, then the collected ids are posted to QTM for the issue list and for blank
 * stories. The combined array is parsed into ExportIssue hierarchies, ids the search did not cover
 * are fetched in batches, and Jira field details are copied onto every matching ExportIssue. The
 * instance holds the Jira results, a running fetched count and an error flag across these steps,
 * so setJql and setParameter must be called before exportIssues. Totals per issue type are logged,
 * and folder paths for each mapped project are recorded in IssueMapping.
 */
package com.ixvovia.importExportUtility.cliController;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.IssueDetailModel;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.GetAllFields;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.IssueParser;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListIteratorCli {

	/**
	 * Query parameters for the QTM issue-list request; getIssueListFromQTM writes the current
	 * user's projectId into this map before building the URI, replacing any projectId already
	 * there.
	 */
	private HashMap<String,String> parameter = new HashMap<String, String>();
	private LogManager logManager = LogManager.getInstance();
	/**
	 * Set to true by failed requests and parsing steps instead of throwing; nothing here resets
	 * it, so callers can read it after exportIssues to tell a partial export from a full one.
	 */
	public boolean  errorInIssueFetch = false;
	/**
	 * Raw Jira issue JSON keyed by the numeric Jira id as a string; it is the id list posted to
	 * QTM and also the set of ids that need no further detail fetch.
	 */
	private HashMap<String,JSONObject> jiraKeyResponseMap = new HashMap<String,JSONObject>();
	UserInfo userInfo = UserInfo.getInstance();
	
	/**
	 * JQL sent unchanged to the Jira search; empty until setJql is called.
	 */
	String jql = "";
	/**
	 * Progress total printed to the console; set to the Jira total when paging ends and then
	 * increased by each detail batch size.
	 */
	int count =0;

	/**
	 * Returns null when the Jira search stores nothing, the QTM request fails, or QTM returns an
	 * empty data or result array; a response with neither key still goes on to processing.
	 */
	public ArrayList<ExportIssue> exportIssues() throws Exception {

		MyLogger.debug("IssueListIteratorService :-  ExportIssueHelper Entry");
		logManager.writeData("Fetching issue list from Qtm");
		MyLogger.info("Fetching issue list from Qtm connect");
		MyLogger.debug("Entry:: issueListIterator");

		// The Jira search must run first because both QTM requests post the ids it collects.
		Boolean jiraIssuesFound = getIssueListFromJira();
		if(jiraIssuesFound){
			String response =  getIssueListFromQTM();

			if(response==null){
				System.out.println("Unable to export issues");
				return null;
			}

			JSONObject responseObject = new JSONObject(response);
			JSONArray dataArray = null;
			// data is checked before result, so a response carrying both keys is judged by data
			// alone.
			if(!responseObject.isNull("data")){
				dataArray = responseObject.getJSONArray("data");
				if(dataArray==null || dataArray.length()==0){
					System.out.println(" No issues exported");
					return null;
				}
			}
			else if(!responseObject.isNull("result")){
				dataArray = responseObject.getJSONArray("result");
				if(dataArray==null || dataArray.length()==0){
					System.out.println(" No issues exported");
					return null;
				}
			}
			return processIssueListResponse(response);

		} 
		return null;
	}

	/**
	 * Writes a zero total for each issue category, to the log file and to the logger, in the same
	 * wording processIssueListResponse uses.
	 */
	void printEmptyLog(){
		LogManager.getInstance().writeData("Total number of All Issues : 0");
		MyLogger.info("total unique issues : 0");
		LogManager.getInstance().writeData("total number of TestRun : 0");
		MyLogger.info("total number of TestRun : 0");
		LogManager.getInstance().writeData("total number of Jira Issue : 0");
		MyLogger.info("total number of stories : 0");
		LogManager.getInstance().writeData("total number of Test Scenario : 0");
		MyLogger.info("total number of Test Scenario : 0");
		LogManager.getInstance().writeData("total number of Test Case : 0");
		MyLogger.info("total number of Test Case : 0");
		LogManager.getInstance().writeData("total number of Test  Step : 0");
		MyLogger.info("total number of Test Step : 0");
	
	}
	/**
	 * Returns true if at least one issue was stored, even when a later page failed.
	 */
	private boolean getIssueListFromJira(){
		System.out.println(parameter);

		URI uri = null;
		RequestCreator requestCreator = new RequestCreator();

		int startAt = 0;// Initial startAt for first request
		int maxResult = Constants.JIRA_BATCH_SIZE; // maximum result size for Jira API.

		HashMap<String ,String > requestParameter = new HashMap<String, String>();
		// Values are strings because the map becomes URI query parameters; only startAt changes
		// between pages.
		requestParameter.put("startAt", startAt+"");
		requestParameter.put("maxResults", maxResult+"");
		requestParameter.put("jql", jql);
		
		uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null,requestParameter);
		
		try{

			while(true){
	
				uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null,requestParameter);				
				MyLogger.debug(" restApiGetExhaustiveIssueList Url:: "+uri);
				Response responseCreator = requestCreator.sendGET(uri);
				String response = responseCreator.getResponse();
				JSONObject responseObject = new JSONObject(response);
				
				if(!responseObject.isNull("issues")){

					JSONArray jiraIssues = responseObject.getJSONArray("issues");
				    
				    // Loops to the reported page size rather than the array length; on a shorter
				    // last page, getJSONObject throws at the first missing index and the break
				    // ends that page.
				    for(int i=0;i<responseObject.getInt("maxResults");i++){
				    try{
				    	JSONObject element = new JSONObject();
				    	element = jiraIssues.getJSONObject(i);
				    	// Keyed by id, so an issue seen twice is stored once with its latest JSON.
				    	jiraKeyResponseMap.put(element.getInt("id")+"", element);
				    }
				    catch(JSONException jse){
				    	break;
				    }
					}
				}
				// Paging stops once startAt plus page size reaches total. Example: total 120 with
				// pages of 50 gives requests at startAt 0, 50 and 100; the third sees 100+50 >=
				// 120 and sets count to 120.
				if((responseObject.getInt("startAt")+responseObject.getInt("maxResults")) >= responseObject.getInt("total")){
					count=responseObject.getInt("total");
					System.out.println(count+" Issues fetched");
					break;
				}
				else {
					// startAt advances by the server-reported page size, while count advances by
					// the configured batch size, so the printed progress assumes full pages.
					startAt+=responseObject.getInt("maxResults");
					count+=maxResult;
					requestParameter.put("startAt", startAt+"");
					System.out.println(count+" Issues fetched");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			errorInIssueFetch = true;
			MyLogger.debug(" failed to fetch data issue list from Url:: "+uri);
		}
		
		if(jiraKeyResponseMap.size() == 0){			
			return false;
		}
		return true;
	}
	
	/**
	 * Posts the collected Jira ids to the QTM exhaustive issue list endpoint, scoped by the user's
	 * project id; returns the raw body, or null after setting the error flag.
	 */
	private String getIssueListFromQTM(){
		System.out.println(parameter);
		UserInfo userInfo = UserInfo.getInstance();
		String projectId =userInfo.getProjectId();
		parameter.put("projectId", projectId);
		
		ObjectMapper mapper = new ObjectMapper();
		URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_EXHAUSTIVE_ISSUE_LIST, null,	getParameter());
		MyLogger.debug(" restApiGetExhaustiveIssueList Url:: "+uri);
		RequestCreator requestCreator = new RequestCreator();
		try {
			String request = "";
			// Jackson writes the key array as a JSON array of strings, e.g. ids 101 and 102 become
			// ["101","102"]; the order follows HashMap iteration.
			request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
			Response responseCreator = requestCreator.sendPOST(uri,request);
			return responseCreator.getResponse();
		} catch(Exception e){			
			errorInIssueFetch = true;
			MyLogger.debug(" failed to fetch data issue list from Url:: "+uri);
			return null;
		}
	}

	/**
	 * Posts the same id array to the blank story endpoint and returns its data array, else its
	 * result array, else null; failures also return null and set the error flag.
	 */
	private JSONArray getBlankStorys(){		
		ObjectMapper mapper = new ObjectMapper();
		URI uri = Url.getQTMRequestUri(Url.QSC_BLANK_STORY, null,null);
		MyLogger.debug(" restApiGetExhaustiveIssueList Url:: "+uri);
		RequestCreator requestCreator = new RequestCreator();
		try {
			String request = "";
			request = mapper.writeValueAsString(jiraKeyResponseMap.keySet().toArray());
			Response responseCreator = requestCreator.sendPOST(uri,request);
			String response = responseCreator.getResponse();
			JSONObject responseObject = new JSONObject(response);
			JSONArray dataArray = null;
			if(!responseObject.isNull("data")){
				dataArray = responseObject.getJSONArray("data");
			}
			else if(!responseObject.isNull("result")){
				dataArray = responseObject.getJSONArray("result");
			}
			return dataArray;
		} catch(Exception e){			
			errorInIssueFetch = true;
			MyLogger.debug(" failed to fetch data issue list from Url:: "+uri);
			return null;
		}
	}
	
	//************************ Issue List processor ****************************//

	private ArrayList<ExportIssue> processIssueListResponse(String response){

		// Merges QTM issues with blank stories, parses each into a hierarchy, fetches details for
		// ids the Jira search missed, copies details onto issues, logs per-type totals and loads
		// project folder paths.
		JSONObject jsonResponse= new JSONObject(response);
		JSONArray issueArray=new JSONArray();

		if(!jsonResponse.isNull("data"))
		{
			issueArray=jsonResponse.getJSONArray("data");
		}
		else if(!jsonResponse.isNull("result"))
		{
			issueArray=jsonResponse.getJSONArray("result");
		}
		// Blank stories are appended so they go through the same parsing; a null result only means
		// none are added.
		JSONArray blankStorys=getBlankStorys();
		if(blankStorys!=null){
			for(int i=0;i<blankStorys.length();i++){
				issueArray.put(blankStorys.getJSONObject(i));
			}
		}
		int issueArrayLength=issueArray.length();
		IssueParser issueParser= new IssueParser();
		// Filled by IssueParser: the first maps an id to every ExportIssue node with that id, the
		// second maps an issue type to its ids.
		HashMap<String, ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap= new HashMap<String, ArrayList<ExportIssue>>();
		HashMap<String,HashSet<String>> issueTypeIssueIdListMap= new HashMap<String,HashSet<String>>();
		HashSet<String> issueList=new HashSet<String>();

		//filter the complete issue list and map according to issue type.
		ArrayList<ExportIssue> completeIssueHierarchyList=new ArrayList<ExportIssue>();


		for(int i=0;i<issueArrayLength;i++){
			//***************IssueParsing Process *******************//
			try{


				JSONObject issue=issueArray.getJSONObject(i);
				ExportIssue exportIssue=issueParser.createIssueHierarchy(issue, null, uniqIssueIdIssueDetailListMap,issueTypeIssueIdListMap,false);

				// contains uses ExportIssue equality, so a repeated top-level issue is returned
				// once.
				if(!completeIssueHierarchyList.contains(exportIssue)){
					completeIssueHierarchyList.add(exportIssue);
				}

			}
			catch(Exception e){
				// The failing issue is skipped and the loop goes on with the next one.
				errorInIssueFetch=true;
				LogManager.getInstance().writeData("Unable to map issue fields");
				System.out.println("Failed to Export Issues");
			}				
		}

		// collect every issue id except test step units
		for (String issueType : issueTypeIssueIdListMap.keySet()) {			
			// Step units get no detail fetch; their total is logged later from
			// issueTypeIssueIdListMap.
			if(issueType.equals(Constants.TYPE_STEP_UNIT))
			{
			}
			else{
				issueList.addAll(issueTypeIssueIdListMap.get(issueType) );
			}
		}


		ArrayList<String> issueIdList = new ArrayList<String>();

		HashMap<String, IssueDetailModel> issueDetails = new HashMap<String, IssueDetailModel>();

		int counter =0;
		GetAllFields getIssueDetailFields = new GetAllFields();
		for (String issueId : issueList) {

			issueIdList.add(issueId);

			counter++;
			// Each JIRA_BATCH_SIZE ids form one batch; with a batch size of 50 and 120 ids,
			// batches close at 50 and 100 and the last 20 are handled after the loop.
			if(counter%Constants.JIRA_BATCH_SIZE==0){
				try{
					// Ids the Jira search already returned are dropped because their details come
					// from jiraKeyResponseMap later; a batch made only of such ids sends no
					// request.
					issueIdList.removeAll(jiraKeyResponseMap.keySet());
					if(issueIdList.size()>0){
						issueDetails=getIssueDetailFields.getFields(issueIdList,jiraKeyResponseMap);
						count+=issueIdList.size();
						System.out.println(count+" Issues fetched");
						// Details are applied per batch because issueDetails is replaced by the
						// next one.
						mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
					}
				}
				catch(Exception e){
					errorInIssueFetch=true;
					MyLogger.error("Error", e);
					LogManager.getInstance().writeData("Error in getting issue details from JIRA for issues "+issueIdList.toString());
				}

				// Cleared even after a failure, so a bad batch is not carried into the next.
				issueIdList.clear();
			}

		}

		// The final partial batch goes through the same filtering and fetch.
		if(issueIdList.size()>0){
		
			try{
				issueIdList.removeAll(jiraKeyResponseMap.keySet());
				if(issueIdList.size()>0){
					issueDetails=getIssueDetailFields.getFields(issueIdList,jiraKeyResponseMap);
					count+=issueIdList.size();
					System.out.println(count+" Issues fetched");
					mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);
				}

			}
			catch (Exception e) {
				errorInIssueFetch=true;
				e.printStackTrace();
			}
			issueIdList=null;
		}

		// counter includes ids dropped because Jira already returned them.
		System.out.println(counter+" Issues exported");

		// Details for the Jira search results are built from the stored JSON and applied last;
		// only these details feed the type totals below.
		issueDetails = getIssueDetailFields.mapper(jiraKeyResponseMap);
		mapIssueDetailsToIssues(uniqIssueIdIssueDetailListMap, issueDetails);

		
		int testRun = 0;
		int issue = 0;
		int scenarios = 0;
		int actionStep = 0;
		int stepUnit = 0;
		Set<String> s = issueDetails.keySet();
		
		// Obtaining iterator over set entries
		Iterator<String> it = s.iterator();
	
		
		// Count issues by type
		int removedEmptyStories = 0;
		while (it.hasNext()) {
			String key = it.next();
			IssueDetailModel  model = issueDetails.get(key);
			if(model.getIssueType().equals(Constants.TYPE_TEST_RUN)){
				testRun++;}
			else if(model.getIssueType().equals(Constants.TYPE_TEST_SCENARIO)){
				scenarios++ ;}
			else if(model.getIssueType().equals(Constants.TYPE_ACTION_STEP) || model.getIssueType().equals(Constants.TYPE_TEST_CASE)){
				actionStep++;
			}
			else if(model.getIssueType().equals(Constants.TYPE_STEP_UNIT) || model.getIssueType().equals(Constants.TYPE_TEST_STEP))
			{stepUnit++;}
			else{
				// Other types count as Jira issues only when the hierarchy holds them; the rest
				// are counted as removed so the logged total leaves them out.
				if(uniqIssueIdIssueDetailListMap.get(key) != null){
				issue++;}
				else{
				removedEmptyStories++;	
				}
						}
		}
		System.out.println("");
		// The log file total subtracts removed stories, while the logger line reports the full
		// detail count.
		LogManager.getInstance().writeData("Total number of All Issues :"+(issueDetails.size()-removedEmptyStories));
		MyLogger.info("total unique issues : " + issueDetails.size());
		LogManager.getInstance().writeData("total number of TestRun :"+testRun);
		MyLogger.info("total number of TestRun :"+testRun);
		LogManager.getInstance().writeData("total number of Jira Issue :"+issue);
		MyLogger.info("total number of stories :"+issue);
		LogManager.getInstance().writeData("total number of Test Scenario :"+scenarios);
		MyLogger.info("total number of Test Scenario :"+scenarios);
		LogManager.getInstance().writeData("total number of Test Case :"+actionStep);
		MyLogger.info("total number of Test Case :"+actionStep);
		// Test steps are counted from the parser's type map, since step units had no detail fetch.
		if(issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT)!=null){
			LogManager.getInstance().writeData("total number of Test Step :"+issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT).size());
			MyLogger.info("total number of Test Step :"+issueTypeIssueIdListMap.get(Constants.TYPE_STEP_UNIT).size());
		}
		else{
			LogManager.getInstance().writeData("total number of Test  Step : 0");
			MyLogger.info("total number of Test Step : 0");
		}		

		// fetch the absolute folder paths of each mapped project
		List<String> projects = IssueMapping.getInstance().getProjectIds();
		// Stores each mapped project's folder id and absolute path pairs from QTM in IssueMapping;
		// a failing project is printed and the others still run.
		if(projects.size()>0){
		
		for (Iterator<String> iterator = projects.iterator(); iterator.hasNext();) {
			String projectId = iterator.next();
			try{
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("projectId", projectId);
			 
			 RequestCreator requestCreator = new RequestCreator();			 	 
		     
		     Response responseCreator = requestCreator.sendGET(Url.getQTMRequestUri(Url.QSC_GET_ABSOULTE_FOLDER_PATH, null,param));
		     if(responseCreator.getIsSuccess()){
		    	 JSONObject responseObject = new  JSONObject(responseCreator.getResponse());

				JSONArray dataArray = null;
				{

					// Only the result key is read here, unlike the issue-list responses.
					dataArray = responseObject.getJSONArray("result");
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject folder = dataArray.getJSONObject(i);
					IssueMapping.getInstance().addIdFolderPath(folder.get("id").toString(),folder.get("text").toString());
				}						
			}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
		}
		
		}


		return completeIssueHierarchyList;

	}

	/**
	 * For each detail model, copies key, summary, description, components, version, labels,
	 * priority, type and folder ids onto every ExportIssue with that id; ids absent from the
	 * hierarchy are ignored, and a later call overwrites earlier values.
	 */
	private void mapIssueDetailsToIssues(	HashMap<String, ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap,
			HashMap<String, IssueDetailModel> issueDetails) {

		for (String issueId : issueDetails.keySet()) {
			ArrayList<ExportIssue> exportIssueList = uniqIssueIdIssueDetailListMap.get(issueId);

			if(exportIssueList!=null){
				int exportIssueListLength = exportIssueList.size();
				for(int i =0;i<exportIssueListLength;i++){
					ExportIssue issue = exportIssueList.get(i);
					issue.setIssueKey(issueDetails.get(issueId).getIssueKey());
					issue.setSummary(issueDetails.get(issueId).getSummary());
					issue.setDescription(issueDetails.get(issueId).getDescription());
					issue.setComponents(issueDetails.get(issueId).getComponents());
					issue.setAffectsVersion(issueDetails.get(issueId).getVersion());
					issue.setLabels(issueDetails.get(issueId).getLabels());
					issue.setPriority(issueDetails.get(issueId).getPriority());
					issue.setIssueType(issueDetails.get(issueId).getIssueType());
					issue.setFolderIds(issueDetails.get(issueId).getFolderIds());
				}
			}
		}
	}

	public HashMap<String, String> getParameter() {
		return parameter;
	}

	/**
	 * Keeps the caller's map itself, so the projectId written by getIssueListFromQTM lands in that
	 * map.
	 */
	public void setParameter(HashMap<String, String> parameter) {
		this.parameter = parameter;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}
}
