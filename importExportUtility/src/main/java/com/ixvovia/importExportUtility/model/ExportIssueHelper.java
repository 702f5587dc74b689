/*
 * Mutable holder for the state of one export: lists of stories, test scenarios, action steps, step
 * units and test runs, plus an Apache POI workbook for writing and two XSSF sheets. It does no
 * work itself, and every member is a plain getter or setter except one append method. All fields
 * start null, so a caller must set a list before appending to it. The getters hand back the stored
 * objects themselves, so a change made through one reference is seen by every holder of that
 * reference.
 */
package com.ixvovia.importExportUtility.model;

import java.util.ArrayList;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportIssueHelper {
	private ArrayList<StoryModel> storyList;
	private XSSFSheet storyListExcelpage;
	private XSSFSheet testRunListExcelpage;
	private ArrayList<ActionStepModel> actionStepList;
	private ArrayList<TestRunModel> testRunList;
	public ArrayList<StoryModel> getStoryList() {
		return storyList;
	}

	public void setStoryList(ArrayList<StoryModel> storyList) {
		this.storyList = storyList;
	}

	public ArrayList<TestScenarioModel> getTestScenarioList() {
		return testScenarioList;
	}

	public void setTestScenarioList(ArrayList<TestScenarioModel> testScenarioList) {
		this.testScenarioList = testScenarioList;
	}

	public ArrayList<ActionStepModel> getActionStepList() {
		return actionStepList;
	}

	public void setActionStepList(ArrayList<ActionStepModel> actionStepList) {
		this.actionStepList = actionStepList;
	}

	public ArrayList<ExportIssue> getStepUnitList() {
		return stepUnitList;
	}

	public void setStepUnitList(ArrayList<ExportIssue> stepUnitList) {
		this.stepUnitList = stepUnitList;
	}

	/**
	 * The list must have been set first: testScenarioList starts null, so calling this before
	 * setTestScenarioList throws NullPointerException.
	 */
	public void addElementToTestScenarioList(TestScenarioModel testScenario) {
		this.testScenarioList.add(testScenario);
	}

	private ArrayList<TestScenarioModel> testScenarioList;
	private ArrayList<ExportIssue> stepUnitList; 
	private XSSFWorkbook writeWorkBook;

	public XSSFWorkbook getWriteWorkBook() {
		return writeWorkBook;
	}

	public void setWriteWorkBook(XSSFWorkbook writeWorkBook) {
		this.writeWorkBook = writeWorkBook;
	}

	public XSSFSheet getStoryListExcelpage() {
		return storyListExcelpage;
	}

	public void setStoryListExcelpage(XSSFSheet storyListExcelpage) {
		this.storyListExcelpage = storyListExcelpage;
	}

	public XSSFSheet getTestRunListExcelpage() {
		return testRunListExcelpage;
	}

	public void setTestRunListExcelpage(XSSFSheet testRunListExcelpage) {
		this.testRunListExcelpage = testRunListExcelpage;
	}

	public ArrayList<TestRunModel> getTestRunList() {
		return testRunList;
	}

	public void setTestRunList(ArrayList<TestRunModel> testRunList) {
		this.testRunList = testRunList;
	}
	
}
