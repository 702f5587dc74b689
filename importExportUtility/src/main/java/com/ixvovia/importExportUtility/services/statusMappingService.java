/*
 * Fetches the result statuses of the current project from the QTM API and, if any come back,
 * writes them to the status sheet through the ExportToExcel passed in. It runs as a JavaFX
 * Service, so each start builds a new Task through createTask and runs it off the UI thread. In
 * cloud mode one GET is made and the statuses are read from the "data" array. Otherwise
 * fetchResultStatusFromServer pages through "result.executionResults" by offset, adding to one
 * shared list. The task reports false only when an exception escapes; a request that is not
 * successful still yields true.
 */
package com.ixvovia.importExportUtility.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.QTMConnectExecutionStatus;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.utils.ExportToExcel;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class statusMappingService extends Service<Boolean>{

	/**
	 * The request creator and mapper are shared by every task this service creates and by every
	 * recursive page call.
	 */
	RequestCreator request = new RequestCreator();
	ObjectMapper mapper = new ObjectMapper();
	private ExportToExcel exportToExcel;
	
	public statusMappingService(ExportToExcel exportToExcel) {
		this.exportToExcel = exportToExcel;
	}
	
	
	
	@Override
	protected Task<Boolean> createTask() {
		
		final Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call(){
				try {
				String id = UserInfo.getInstance().getProjectId();
				
				QTMConnectExecutionStatus[] qtmconnectExecStatus = null;
				
				List<QTMConnectExecutionStatus> qtmConnectStatusList = new ArrayList<QTMConnectExecutionStatus>();
				
				
				if(Url.isCloud()) {
					HashMap<String, String> param = new HashMap<>();
					param.put("projectId", id);
					// The cloud call sends only the project id and no offset, so everything comes
					// back from a single request.
					Response qtmstatusResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_RESULT_STATUS, null, param));
					if(qtmstatusResponse.getIsSuccess()) {
						JsonNode qtmstatusNode =  mapper.readTree(qtmstatusResponse.getResponse());
						JsonNode data = qtmstatusNode.path("data");
						qtmconnectExecStatus = mapper.convertValue(data, QTMConnectExecutionStatus[].class);
						for(int k=0; k<qtmconnectExecStatus.length;k++) {	
							qtmConnectStatusList.add(qtmconnectExecStatus[k]);				
						}
					}
					
				}else {
					// Paging starts at offset 0 and fills the list passed in, which is the same
					// list returned.
					qtmConnectStatusList = fetchResultStatusFromServer(qtmConnectStatusList, id, 0);
				}
				
				// The writer is skipped when nothing was fetched, for example when the request
				// failed or the project has no statuses.
				if(qtmConnectStatusList.size() > 0) {
					exportToExcel.writeStatusToExcel(qtmConnectStatusList);
				}
				}catch (Exception e) {
					return false;
				}
				return true;
			}

			
		};
		return task;
		
	}
	/**
	 * Appends one page to list and recurses while more remain; the offset is the index of the
	 * first result requested.
	 */
	private List<QTMConnectExecutionStatus> fetchResultStatusFromServer(List<QTMConnectExecutionStatus> list, String id, int offset) throws JsonProcessingException, IOException {	
		
			HashMap<String, String> param = new HashMap<>();
			param.put("offset", Integer.toString(offset));
			param.put("projectId", id);
			
			Response qtmResultResponse = request.sendGET(Url.getQTMRequestUri(Url.QSC_GET_RESULT_STATUS, null, param));
			if(qtmResultResponse.getIsSuccess()) {
						
				JsonNode qtmResultNode =  mapper.readTree(qtmResultResponse.getResponse());
				
				JsonNode result = qtmResultNode.path("result");
				JsonNode results = result.path("executionResults");
				QTMConnectExecutionStatus[] resultsArray = mapper.convertValue(results, QTMConnectExecutionStatus[].class);
				for(int k=0; k<resultsArray.length;k++) {						
					list.add(resultsArray[k]);						
				}
				
				JsonNode	totalResults = result.path("total");
				
				JsonNode maxResults = result.path("maxResults");
				
				// Recursion goes on while the rest exceeds one page: with total 60 and maxResults
				// 25, offset 0 leaves 60 > 25 and fetches 25, then 35 > 25 fetches 50, then 10 >
				// 25 stops. A missing field gives a MissingNode, which is not isNull, so it reads
				// as 0.
				if(!totalResults.isNull() && !maxResults.isNull() && (totalResults.asInt() - offset) > maxResults.asInt()) {
					// The return value is ignored because the recursive call adds to the same list
					// object.
					fetchResultStatusFromServer(list, id, (offset + maxResults.asInt()));
				}						
			}
			return list;

	}


}
