/*
 * Turns one JSON issue object and its nested children into an ExportIssue tree, recursing
 * depth-first through each children array. While building, it records each node in two
 * caller-owned indexes. One maps an id to every ExportIssue built for it, with step units left
 * out. The other maps an issue type to the set of ids of that type. Children are registered before
 * their parent because the recursion into them finishes first.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ExportIssue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueParser {

	
	/**
	 * Method will map test cases, test scenario and test steps.
	 */
	public ExportIssue createIssueHierarchy(JSONObject issueObject,ExportIssue exportParentIssue, HashMap<String,ArrayList<ExportIssue>> uniqIssueIdIssueDetailListMap,HashMap<String, HashSet<String>> issueTypeIssueIdListMap,boolean isInner){		
		ExportIssue exportIssue = new ExportIssue();
		// type and id are read outside the try, so a missing key here throws out of the method
		// instead of being logged.
		String issueType = issueObject.getString("type");
		exportIssue.setIssueType(issueType);
		exportIssue.setIssueId(issueObject.getString("id"));
		try {
			// isNull is true for both a missing key and a JSON null, so absent optional fields
			// stay unset; only platform defaults to an empty string.
			if (!issueObject.isNull("automationId1")) {
				exportIssue.setAutomationId1(issueObject.getString("automationId1"));
			}
			if (!issueObject.isNull("automationId2")) {
				exportIssue.setAutomationId2(issueObject.getString("automationId2"));
			}
			if (!issueObject.isNull("mapId")) {
				exportIssue.setMapId(issueObject.getString("mapId"));
			}
			String platform = "";
			if (!issueObject.isNull("platform")) {
				platform = issueObject.getString("platform");
			}
			exportIssue.setPlatform(platform);
			
			if (!issueObject.isNull("stepDetails")) {// short description - step details
				exportIssue.setSummary(issueObject.getString("stepDetails"));
			}
			if (!issueObject.isNull("testData")) {
				exportIssue.setTestData(issueObject.getString("testData"));
			}
			if (!issueObject.isNull("expectedResult")) {
				exportIssue.setExpectedResult(issueObject.getString("expectedResult"));
			}
			// The * marks a test case nested under a scenario, either directly or deeper.
			if (isInner && issueType.equalsIgnoreCase(Constants.TYPE_TEST_CASE)) {
				exportIssue.setIsInnerTestCase("*");
			}
			if (!issueObject.isNull("children")) {
				JSONArray children = issueObject.getJSONArray("children");
				int childrenLength = children.length();
				if (children != null) {
					for (int i = 0; i < childrenLength; i++) {
						if (!children.isNull(i)) {
							ExportIssue exportIssueChild = null;
							// Once isInner is true it passes to every descendant, and a scenario
							// switches it on for its children. For scenario > test case > step,
							// both the test case and the step are built with isInner true, so the
							// test case gets the * marker.
							if (issueType.equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO) || isInner) {
								exportIssueChild = createIssueHierarchy(children.getJSONObject(i), exportIssue, uniqIssueIdIssueDetailListMap,issueTypeIssueIdListMap, true);
							} else {
								exportIssueChild = createIssueHierarchy(children.getJSONObject(i), exportIssue, uniqIssueIdIssueDetailListMap,issueTypeIssueIdListMap, false);
							}
							exportIssue.addChild(exportIssueChild);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure partway through leaves the issue with whatever fields and children were
			// set before it, and that partial issue is still indexed and returned below.
			LogManager.getInstance().writeData("Unable to map details of the issue at line with issueId = "+exportIssue.getIssueId() + " and issue type = "+exportIssue.getIssueType());
			MyLogger.error("Unable to map details of the issue at line with issueId = "+exportIssue.getIssueId() + " and issue type = "+exportIssue.getIssueType(), e);
		}
		
		// Step units are left out of the id index; this comparison is case-sensitive, while the
		// type checks above ignore case.
		if(!exportIssue.getIssueType().equals(Constants.TYPE_STEP_UNIT))
		{
			ArrayList<ExportIssue> exportIssueList = null;
			if (!uniqIssueIdIssueDetailListMap.containsKey(exportIssue.getIssueId())) {
				exportIssueList = new ArrayList<>();
			} else {
				exportIssueList = uniqIssueIdIssueDetailListMap.get(exportIssue.getIssueId());
			}
			// An id seen more than once keeps one entry per occurrence, in visit order.
			exportIssueList.add(exportIssue);
			uniqIssueIdIssueDetailListMap.put(exportIssue.getIssueId(), exportIssueList);
		}
			
		HashSet<String> issueIdsSet = null;
		if(!issueTypeIssueIdListMap.containsKey(exportIssue.getIssueType())) {
			issueIdsSet = new HashSet<>();
		} else {
			issueIdsSet = issueTypeIssueIdListMap.get(exportIssue.getIssueType());
		}
		// Unlike the id index, this step runs for step units too; the set keeps each id only once
		// per type.
		issueIdsSet.add(exportIssue.getIssueId());///Add Issue in Issue Type List map which has a List of Issue Ids in it
		issueTypeIssueIdListMap.put(exportIssue.getIssueType(), issueIdsSet);
			
		return exportIssue;
	}
}
