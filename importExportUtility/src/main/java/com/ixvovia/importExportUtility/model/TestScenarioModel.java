/*
 * ExportIssue subtype that adds a list of action steps, stored and returned as the same list
 * object.
 */
package com.ixvovia.importExportUtility.model;

import java.util.List;

public class TestScenarioModel extends ExportIssue {

	private List<ActionStepModel> actionStepList;

	public List<ActionStepModel> getActionStepList() {
		return actionStepList;
	}

	public void setActionStepList(List<ActionStepModel> actionStepList) {
		this.actionStepList = actionStepList;
	}

}
