/*
 * Exports the QTM executions of a given list of test-run ids to Excel as a JavaFX background
 * service. The task posts the ids to the QTM test-executions endpoint in batches of
 * Constants.EXECUTION_BATCH_LIMIT, gathers every returned execution as a TestRunBean in one list,
 * then hands the whole list to ExportToExcel. Errors are reported through the public
 * errorInExecution flag and the task message, since the task result is always null.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.TestRunBean;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.ExportToExcel;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class TestRunWriterService extends Service<String>{

	private ExportToExcel exportToExcel;
	/**
	 * Set true when any batch or the Excel write throws; it is never reset back to false.
	 */
	public boolean errorInExecution = false;
	private ArrayList<String> testRunIds;

	public TestRunWriterService(ExportToExcel exportToExcel, ArrayList<String> testRunIds){
		this.testRunIds = testRunIds;
		this.exportToExcel = exportToExcel;
		
	}

	@Override
	protected Task<String> createTask() {
		return new Task<String>() {
			@Override
			protected String call() throws Exception {

				LogManager.getInstance().writeData("Getting Test Executions from QTM");

				try {
					UserInfo userInfo = UserInfo.getInstance();
					String projectId = userInfo.getProjectId();
					
					HashMap<String, String> param = new HashMap<>();
					param.put("projectId", projectId);
					URI uri = Url.getQTMRequestUri(Url.QSC_REST_API_GET_TEST_EXECUTIONS, null, param);
					
					int batchSize = Constants.EXECUTION_BATCH_LIMIT;
					// With 250 ids and a limit of 100, batchCount is 2, so the loop sends ids 0 to
					// 99 and 100 to 199, leaving counter at 2; the remainder check then sends ids
					// 200 to 249.
					int batchCount = testRunIds.size()/batchSize;
					int numberOfTestRun = 0;
					ArrayList<TestRunBean> testRunList = new ArrayList<TestRunBean>();
					int counter=0;
					if(testRunIds.size() >= batchSize){
						while(batchCount > 0 ){
							numberOfTestRun += sendRequest(uri, testRunIds.subList(counter*batchSize, counter*batchSize+batchSize), testRunList);
							batchCount --;
							counter++;
							updateProgress(counter*batchSize, testRunIds.size());
						}
					}
					
					// Also covers lists shorter than one batch, which skip the loop with counter 0
					// and are sent whole here; an empty list sends no request at all.
					if(testRunIds.size()%batchSize > 0){
						numberOfTestRun += sendRequest(uri, testRunIds.subList(counter*batchSize, testRunIds.size()), testRunList);
					}
					
					updateMessage(numberOfTestRun+" test run executions exported");
					// Runs only after all batches succeed, since a failing batch throws and jumps
					// to the catch.
					exportToExcel.writeTestRunToExcel(testRunList);
					updateProgress(100, 100);
				} catch (Exception e) {
					errorInExecution = true;
					updateMessage("Unable to fetch test Execution fields");
					MyLogger.error("Error", e);
					updateProgress(1, 1);
				}
				return null;
			}
		};
	}

	/**
	 * Posts one batch of run ids as a JSON array, appends each returned execution to testRunList,
	 * and returns how many test runs the batch held. A rejected request throws with the server's
	 * error message, and a response without a result field adds nothing and returns 0.
	 */
	public int sendRequest(URI uri, List<String> runIds, ArrayList<TestRunBean> testRunList) throws Exception{
		RequestCreator requestCreator = new RequestCreator();
		ObjectMapper mapper = new ObjectMapper();
		String parameter = mapper.writeValueAsString(runIds.toArray());
		
		Response responseCreator = requestCreator.sendPOST(uri, parameter);
		int numberOfTestRun= 0;
		ArrayNode testRunArr = null;
		if(responseCreator.getIsSuccess()){
			String response = responseCreator.getResponse();
			
			if(response==null){
				MyLogger.debug("Unable to fetch data from qtm  url "+uri);
			}
			ObjectNode responseObj =(ObjectNode) mapper.readTree(response);
			if(responseObj.has("result")){
				if(responseObj.has("result")){
					testRunArr = (ArrayNode) responseObj.get("result");
				}
				if(testRunArr.size()<=0){}
				String testRunOldId = "";
				for(JsonNode testRunObj : testRunArr) {
					TestRunBean testRunBean = mapper.convertValue(testRunObj, TestRunBean.class);
					testRunList.add(testRunBean);
					// Counts a new run only when testRunIssueId differs from the previous row's,
					// so rows of one run must arrive together: ids A, A, B, A count as 3.
					if(!(testRunObj.get("testRunIssueId").isNull()) && !(testRunOldId.equals(testRunObj.get("testRunIssueId").textValue()))){
						numberOfTestRun++;
						testRunOldId = testRunObj.get("testRunIssueId").textValue();
					}
				}
				
				
			}
			
			
		}else{
			MyLogger.debug("Unable to fetch data from qtm  url "+uri);
			throw new  NullPointerException("API FAIL SERVER-"+responseCreator.getErrorMessage());
		}
		
	return numberOfTestRun;
	}
}
