/*
 * Runs a command-line export driven by six positional arguments: email, API token, API key, server
 * URL, destination file and project key. main logs in, stores the key and URL in the UserInfo
 * singleton, and then calls exportBtnHandler. That method runs a count-only issue search, resolves
 * the project id into UserInfo and creates the shared ExportToExcel before getIssues writes the
 * issues. Ids of test-run issues then go to writeExecution, which posts them in batches through
 * sendRequest and writes the collected executions to the same workbook. The static fields carry
 * state between these steps, so main must set them first.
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
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class Main {

  /**
   * Shared with the instance methods; it is set in main only after the login attempt has finished.
   */
  static UserInfo        userInfo;
  /**
   * Stays null until exportBtnHandler builds it from destinationpath; getIssues and writeExecution
   * both write through it.
   */
  static ExportToExcel   exportToExcel;
  /**
   * Taken from args[5]; it scopes the search and the project lookup.
   */
  static String          projectKey;
  /**
   * Taken from args[4]; it is used as the path of the Excel file.
   */
  static String          destinationpath;

  public static void main(String[] args) {
    MyLogger logger = new MyLogger();
    logger.initLogger();
    destinationpath = null;
    Properties prop = new Properties();
    InputStream input = null;
    String apiKey = null;
    String jiraUrl = null;
    String apiToken = null;
    String email = null;
    // If reading the arguments or logging in throws, only "unable to login" and the trace are
    // printed, and the export is still attempted with whichever values were assigned before the
    // failure.
    try {
      email = args[0];
      apiToken = args[1];
      apiKey = args[2];
      jiraUrl = args[3];
      destinationpath = args[4];
      projectKey = args[5];
      AuthenticationManager authenticationManager = new AuthenticationManager();
      AuthenticationHandler auth = new AuthenticationHandler(email, apiToken);
      // Url holds the host and cloud mode statically, so they are set before any request is built
      // in this run.
      Url.setSourceHost(jiraUrl);
      Url.setCloud(true);
      UserDetails userDetails = authenticationManager.authenticateUser(auth, apiKey, null, null);
      ObjectMapper mapper = new ObjectMapper();
      System.out.println(mapper.writeValueAsString(userDetails));
    } catch (Exception e) {
      System.out.println("unable to login");
      e.printStackTrace();
    }

    // This runs whether or not login succeeded, so the API key and URL are stored either way.
    userInfo = UserInfo.getInstance();
    userInfo.setApiKey(apiKey);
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
    String jql = "";
    jql = jql.replaceAll("\\s{2,}", " ").trim();
    if (jql == null || jql.equals("")) {
      // With projectKey "ABC" the query becomes "project = ABC".
      jql = "project = " + projectKey;
    } else {
      if (jql.toLowerCase().contains("order by")) {
        if (jql.toLowerCase().startsWith("order by")) {
          jql = "project = " + projectKey + " " + jql + "";
        } else {
          String[] part = jql.toLowerCase().split("order by");
          jql = "project = " + projectKey + " AND (" + part[0] + ") order by " + part[1];
        }
      } else {
        jql = "project = " + projectKey + "  and " + "(" + jql + ")";
      }
    }

    // The query is encoded before it goes into the request parameters.
    jql = Constants.getEncodedString(jql);

    // startAt 0 with maxResults 0 asks only for the match count, which is read from "total" below;
    // no issues are fetched here.
    HashMap requestParameter = new HashMap();
    requestParameter.put("startAt", "0");
    requestParameter.put("maxResults", "0");
    requestParameter.put("jql", jql);

    URI uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
    RequestCreator requestCreator = new RequestCreator();
    Response response = requestCreator.sendGET(uri);

    if (!response.getIsSuccess()) {
      JSONObject responseObject = new JSONObject(response);
      response.setErrorMessage(responseObject.getString("errorMessage"));
      JSONObject jo = new JSONObject(response.getErrorMessage());
      
      System.out.println("Invalid JQL");
    } else {
      JSONObject respJSON = new JSONObject(response.getResponse());
      int total = respJSON.getInt("total");
      // A zero count prints a message and ends the run without creating a file.
      if (total == 0) {
        System.out.println("No data exist for given jql");
      } else {

        UserInfo userInfo = UserInfo.getInstance();

        ProjectDetails srcProjectDetails = null;
        // The project id is stored in UserInfo because writeExecution reads it from there to build
        // its request.
        srcProjectDetails = new ProjectManager().getProjectByKey(Url.getSourceHost(), projectKey);
        String projectId = srcProjectDetails.getId();
        userInfo.setProjectId(projectId);
        try {
          MyLogger.debug(path);
          // A failure while opening the file or inside getIssues is reported here as the file
          // being in use by another process.
          exportToExcel = new ExportToExcel(path);
          getIssues();
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("The process cannot access the file because it is being used by another process");

        }
        MyLogger.info("Exit :: ProjectSelectionControlerClass");
      }
    }
    MyLogger.debug("ExportController :-- exportBtnHandler Exit");
  }

  /**
   * Exports every issue, writes them to the workbook when the list is not empty, and then fetches
   * executions only for issues whose type equals Constants.TYPE_TEST_RUN.
   */
  public void getIssues() throws Exception {

    IssueListIteratorCli issueListIteratorCli = new IssueListIteratorCli();

    ArrayList<ExportIssue> exportIssueList = issueListIteratorCli.exportIssues();
    try {
      if (exportIssueList.size() > 0) {
        exportToExcel.writeIssueListToExcel(exportIssueList);
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      // If writing the issues fails, the method returns early and no test executions are fetched.
      return;
    }

    ArrayList<String> testRunIds = new ArrayList<String>();

    for (ExportIssue issue : exportIssueList) {
      if (issue.getIssueType().equals(Constants.TYPE_TEST_RUN)) {
        testRunIds.add(issue.getIssueId());
      }
    }

    if (testRunIds.size() <= 0) {

    } else {
      writeExecution(testRunIds);

    }

  }

  /**
   * Splits the ids into batches of EXECUTION_BATCH_LIMIT and sends them to one URI scoped by
   * projectId. With a limit of 100 and 250 ids, the loop sends [0,100) and [100,200), and the
   * remainder step sends [200,250). Every exception is caught and printed as one message, and then
   * no executions are written.
   */
  private String writeExecution(ArrayList<String> testRunIds) throws Exception {
    LogManager.getInstance().writeData("Getting Test Executions from QTM");
    try {
      UserInfo userInfo = UserInfo.getInstance();
      String projectId = userInfo.getProjectId();
      HashMap<String, String> param = new HashMap<String, String>();
      param.put("projectId", projectId);

      URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_TEST_EXECUTIONS, null, param);

      int batchSize = Constants.EXECUTION_BATCH_LIMIT;
      int batchCount = testRunIds.size() / batchSize;
      int numberOfTestRun = 0;
      ArrayList<TestRunBean> testRunList = new ArrayList<TestRunBean>();
      int counter = 0;
      // With fewer ids than one batch, for example 30 with a limit of 100, the loop is skipped and
      // the remainder step sends [0,30).
      if (testRunIds.size() >= batchSize) {
        while (batchCount > 0) {
          numberOfTestRun = numberOfTestRun
              + sendRequest(uri, testRunIds.subList(counter * batchSize, (counter * batchSize) + batchSize), testRunList);
          batchCount--;
          counter++;
        }
      }
      // Exactly 200 ids with a limit of 100 leave a remainder of 0, so no extra request is sent.
      if ((testRunIds.size() % batchSize) > 0) {
        numberOfTestRun = numberOfTestRun
            + sendRequest(uri, testRunIds.subList(counter * batchSize, testRunIds.size()), testRunList);
      }
      System.out.println(" test run executions exported");
      // Every batch adds to testRunList, so all executions are written in a single call after the
      // last request.
      exportToExcel.writeTestRunToExcel(testRunList);
    } catch (Exception e) {
      System.out.println("Unable to fetch test Execution fields");
    }
    return null;
  }

  /**
   * Posts the run ids as a JSON array, for example ["101","102"], and appends each element of the
   * "result" array to the caller's testRunList as a TestRunBean. It returns how many times
   * testRunIssueId changes from the previous non-null value, so A,A,B,A counts 3. Without "result"
   * it returns 0, and a failed call throws with the server error text.
   */
  public int sendRequest(URI uri, List<String> runIds, ArrayList<TestRunBean> testRunList) throws Exception {
    RequestCreator requestCreator = new RequestCreator();
    ObjectMapper mapper = new ObjectMapper();
    String parameter = mapper.writeValueAsString(runIds.toArray());
    Response responseCreator = requestCreator.sendPOST(uri, parameter);

    int numberOfTestRun = 0;
    if (responseCreator.getIsSuccess()) {
      String response = responseCreator.getResponse();
      if (response == null) {
        MyLogger.debug("Unable to fetch data from qtm  url " + uri);
      }
      ObjectNode responseObj = (ObjectNode) mapper.readTree(response);
      if (responseObj.has("result")) {
        ArrayNode testRunArr = null;
        if (responseObj.has("result")) {
          testRunArr = (ArrayNode) responseObj.get("result");
        }

        int size = testRunArr.size();
        String testRunOldId = "";
        for (JsonNode testRunObj : testRunArr) {
          TestRunBean testRunBean = mapper.convertValue(testRunObj, TestRunBean.class);

          testRunList.add(testRunBean);

          // Elements with a null testRunIssueId are still added to the list but are not counted.
          if (!testRunObj.get("testRunIssueId").isNull()) {
            if (!testRunOldId.equals(testRunObj.get("testRunIssueId").textValue())) {
              numberOfTestRun++;
              testRunOldId = testRunObj.get("testRunIssueId").textValue();
            }
          }
        }
        return numberOfTestRun;
      }

      return numberOfTestRun;
    } else {
      MyLogger.debug("Unable to fetch data from qtm  url " + uri);
      throw new NullPointerException(("API FAIL SERVER-" + responseCreator.getErrorMessage()));
    }
  }
}
