/*
 * Command-line exporter that logs in to a Jira site with an email, API token and add-on key, then
 * writes a project's issues to a spreadsheet file, along with the executions of any test-run
 * issues among them. main fills the static fields from the arguments, authenticates, stores the
 * key and site URL in the shared UserInfo and RequestCreator, and calls exportBtnHandler.
 * exportBtnHandler scopes the JQL to the project and checks it with a count-only search. It then
 * records the project ID and creates the ExportToExcel writer before getIssues runs. getIssues
 * passes test-run IDs to writeExecution, which fetches their executions in batches through
 * sendRequest.
 */
package com.ixvovia.importExportUtility.cliController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.AuthenticationManager;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.ProjectManager;
import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.TestRunBean;
import com.ixvovia.importExportUtility.model.UserDetails;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.ExportToExcel;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class Main {
	static UserInfo userInfo;
	/**
	 * Created in exportBtnHandler and used by getIssues and writeExecution, so those methods only
	 * work after exportBtnHandler has set it.
	 */
	static ExportToExcel exportToExcel;
	static String projectKey;
	static String destinationpath;
	/**
	 * Holds the raw JQL from the arguments until exportBtnHandler replaces it with the
	 * project-scoped, encoded query that getIssues passes on.
	 */
	static String jql = "";

	public static void main(String[] args) {

		MyLogger logger = new MyLogger();
		MyLogger.initLogger();
		destinationpath = null;
		Properties property = new Properties();
		InputStream input = null;
		String apiKey = null;
		String jiraUrl = null;
		String apiToken = null;
		String email = null;
		try {
			// With fewer than six arguments an ArrayIndexOutOfBoundsException is thrown here, the
			// catch below prints the login failure message, and the later fields stay unset.
			email = args[0];
			apiToken = args[1];
			apiKey = args[2];
			jiraUrl = args[3];
			destinationpath = args[4];
			projectKey = args[5];
			if (args.length > 5) {
				// Every argument from index 6 on is JQL, joined with spaces; jql starts with a
				// leading space, which exportBtnHandler trims.
				for (int i = 6; i < args.length; i++) {
					jql = jql + " " + args[i];
				}
			}
			AuthenticationManager authenticationManager = new AuthenticationManager();
			AuthenticationHandler auth = new AuthenticationHandler(email, apiToken);
			// The host set here is read back through Url.getSourceHost when exportBtnHandler looks
			// up the project.
			Url.setSourceHost(jiraUrl);
			Url.setCloud(true);
			final UserDetails userDetails = authenticationManager.authenticateUser(auth, apiKey, null, null);
			ObjectMapper mapper = new ObjectMapper();
			System.out.println(mapper.writeValueAsString(userDetails));

		} catch (Exception e) {
			System.out.println("unable to login");
			e.printStackTrace();
		}

		// Runs even when login failed, so apiKey and jiraUrl may be null here. The add-on calls read
		// the key from RequestCreator, which a refused login leaves unset.
		userInfo = UserInfo.getInstance();
		userInfo.setApiKey(apiKey);
		RequestCreator.apiKey = apiKey;
		userInfo.setUrl(jiraUrl);

		try {
			Main main = new Main();
			main.exportBtnHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void exportBtnHandler() throws Exception {
		MyLogger.debug("ExportController :-- exportBtnHandler Entry");
		String path = destinationpath;

		String filename = destinationpath;
		System.out.println(filename);

		String[] filenameSplit = filename.split("\\.");
		String extention = filenameSplit[filenameSplit.length - 1];

		// Collapses runs of whitespace into one space and trims, which drops the leading space
		// from main's joining; an empty result falls through to the plain project query.
		jql = jql.replaceAll("\\s{2,}", " ").trim();

		if (jql == null || jql.equals("")) {
			jql = "project = " + projectKey;
		} else {
			// Without "order by", "status = Open" becomes "project = KEY  and (status = Open)". A
			// query that starts with it, such as "order by created", becomes "project = KEY order
			// by created".
			if (jql.toLowerCase().contains("order by")) {
				if (jql.toLowerCase().startsWith("order by")) { // When only order by(no jql) is available
					jql = "project = " + projectKey + " " + jql;
				} else {
					// Splits the lowercased text at "order by", wraps the filter part in
					// parentheses after the project clause and appends the ordering part after a
					// fresh "order by".
					String part[] = jql.toLowerCase().split("order by");
					jql = "project = " + projectKey + " AND (" + part[0] + ")" + " order by " + part[1];
				}
			} else {
				jql = "project = " + projectKey + "  and (" + jql + ")";
			}
		}

		// forming search jql before we send to serverurl for error message
		jql = Constants.getEncodedString(jql);
		// maxResults 0 asks the search only for the total, which lets the code tell a rejected
		// query from an empty result before any file is created.
		HashMap<String, String> requestParameter = new HashMap<String, String>();
		requestParameter.put("startAt", "0");
		requestParameter.put("maxResults", "0");
		requestParameter.put("jql", jql);
		URI uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
		RequestCreator requestCreator = new RequestCreator();

		Response response = requestCreator.sendGET(uri);

		// A failed search prints "Invalid JQL", and a total of zero prints the no-data message; in
		// both cases no spreadsheet is opened.
		if (!response.getIsSuccess()) {
			JSONObject responseObject = new JSONObject(response);
			response.setErrorMessage(responseObject.getString("errorMessage"));
			JSONObject messageObj = new JSONObject(response.getErrorMessage());
			System.out.println("Invalid JQL");
		}

		else if (new JSONObject(response.getResponse()).getInt("total") == 0) {
			System.out.println("No data exist for given jql");
		}

		else {
			UserInfo userInfo = UserInfo.getInstance();
			ProjectDetails srcProjectDetails = null;
			// The project ID goes into UserInfo because writeExecution reads it from there to
			// build its execution request.
			srcProjectDetails = (new ProjectManager()).getProjectByKey(Url.getSourceHost(), projectKey);
			String projectId = srcProjectDetails.getId();
			userInfo.setProjectId(projectId);

			try {
				MyLogger.debug(path);
				// Any exception from creating the file or from getIssues is caught here and
				// reported as a locked file, whatever its actual cause.
				exportToExcel = new ExportToExcel(path);
				getIssues();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("The process cannot access the file because it is being used by another process");
			}
			MyLogger.info("Exit :: ProjectSelectionControlerClass");
		}
		MyLogger.debug("ExportController :-- exportBtnHandler Exit");
	}

	public void getIssues() throws Exception {
		IssueListIteratorCli issueListIteratorCli = new IssueListIteratorCli();
		ArrayList<ExportIssue> exportIssueList = issueListIteratorCli.exportIssues(jql);
		try {
			if (exportIssueList.size() > 0) {
				exportToExcel.writeIssueListToExcel(exportIssueList);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// A failed spreadsheet write returns before test runs are gathered, so no executions
			// are written either.
			return;
		}
		ArrayList<String> testRunIds = new ArrayList<String>();
		for (ExportIssue issue : exportIssueList) {
			// Only issues whose type equals Constants.TYPE_TEST_RUN contribute IDs for the
			// execution lookup.
			if (issue.getIssueType().equals(Constants.TYPE_TEST_RUN)) {
				testRunIds.add(issue.getIssueId());
			}
		}
		if (testRunIds.size() > 0) {
			writeExecution(testRunIds);
		}
	}

	private String writeExecution(ArrayList<String> testRunIds) throws Exception {
		LogManager.getInstance().writeData("Getting Test Executions from QTM");
		try {
			UserInfo userInfo = UserInfo.getInstance();
			String projectId = userInfo.getProjectId();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("projectId", projectId);
			URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_TEST_EXECUTIONS, null, param);
			// batchCount is the number of full batches. For example, with a batch size of 50 and
			// 120 IDs, the loop sends [0,50) and [50,100), and counter ends at 2.
			int batchSize = Constants.EXECUTION_BATCH_LIMIT, batchCount = testRunIds.size() / batchSize;
			int numberOfTestRun = 0;
			ArrayList<TestRunBean> testRunList = new ArrayList<TestRunBean>();
			int counter = 0;
			if (testRunIds.size() >= batchSize) {
				while (batchCount > 0) {
					numberOfTestRun += sendRequest(uri,
							testRunIds.subList(counter * batchSize, (counter * batchSize) + batchSize), testRunList);
					--batchCount;
					++counter;
				}
			}

			// The remainder continues from counter, so the example's last 20 IDs go as [100,120);
			// an exact multiple sends no extra request.
			if ((testRunIds.size() % batchSize) > 0) {
				numberOfTestRun += sendRequest(uri, testRunIds.subList(counter * batchSize, testRunIds.size()),
						testRunList);
			}
			System.out.println(" test run executions exported");

			// Every batch appends to the same testRunList, which is written in one call after the
			// last batch. An exception in any batch skips this write and prints the fetch failure
			// message.
			exportToExcel.writeTestRunToExcel(testRunList);

		} catch (Exception e) {
			System.out.println("Unable to fetch test Execution fields");
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("null")
	public int sendRequest(URI uri, List<String> runIds, ArrayList<TestRunBean> testRunList) throws Exception {
		RequestCreator requestCreator = new RequestCreator();
		ObjectMapper mapper = new ObjectMapper();
		// The ID list is sent as a JSON array body, for example ["101","102"].
		String parameter = mapper.writeValueAsString(runIds.toArray());
		Response responseCreator = requestCreator.sendPOST(uri, parameter);
		ObjectNode responseObj = null;
		ArrayNode testRunArr = null;
		JsonNode testRunObj = null;
		int numberOfTestRun = 0;
		if (responseCreator.getIsSuccess()) {
			String response = responseCreator.getResponse();
			if (response == null) {
				MyLogger.debug("Unable to fetch data from qtm  url " + uri);
			}
			responseObj = (ObjectNode) mapper.readTree(response);
			// A successful response with no "result" field returns zero and adds nothing to
			// testRunList.
			if (responseObj.has("result")) {
				if (responseObj.has("result")) {
					testRunArr = (ArrayNode) responseObj.get("result");
				}
				int i = testRunArr.size();
				String testRunOldId = "";
				Iterator<JsonNode> elementsIterator = testRunArr.iterator();
				while (elementsIterator.hasNext()) {
					testRunObj = elementsIterator.next();
					TestRunBean testRunBean = mapper.convertValue(testRunObj, TestRunBean.class);
					testRunList.add(testRunBean);
					// count each distinct consecutive test run issue once
					if (!testRunObj.get("testRunIssueId").isNull()) {
						if (!testRunOldId.equals(testRunObj.get("testRunIssueId").textValue())) {
							++numberOfTestRun;
							testRunOldId = testRunObj.get("testRunIssueId").textValue();
						}
					}
				}
				return numberOfTestRun;
			} else {
				return numberOfTestRun;
			}
		} else {
			MyLogger.debug("Unable to fetch data from qtm  url " + uri);
			// A failed request is raised as a NullPointerException that carries the server's error
			// message, which writeExecution catches.
			throw new NullPointerException("API FAIL SERVER-" + responseCreator.getErrorMessage());
		}
	}
}
