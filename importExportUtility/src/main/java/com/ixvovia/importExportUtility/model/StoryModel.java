/*
 * ExportIssue subtype that adds a list of test scenarios; the setter needs an ArrayList, while the
 * getter exposes it as a List.
 */
package com.ixvovia.importExportUtility.model;

import java.util.ArrayList;
import java.util.List;

public class StoryModel  extends ExportIssue {
	
	private List<TestScenarioModel> testScanarioList;

	public List<TestScenarioModel> getTestScanarioList() {
		return testScanarioList;
	}

	public void setTestScanarioList(ArrayList<TestScenarioModel> testScanarioList) {
		this.testScanarioList = testScanarioList;
	}

}
