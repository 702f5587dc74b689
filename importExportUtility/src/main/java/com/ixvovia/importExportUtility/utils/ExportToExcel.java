/*
 * Builds one .xlsx workbook with three sheets (issues, test executions and status mappings) and
 * saves it to a single path. The constructor writes each sheet's header row and saves at once.
 * Each public write method then adds data rows and saves the whole workbook again, replacing the
 * file. Writing issue rows records issue id to key pairs in the shared IssueMapping singleton, and
 * the execution and defect columns replace ids with those keys when found. Each sheet's data cells
 * must follow the same column order as its header row.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.QTMConnectExecutionStatus;
import com.ixvovia.importExportUtility.model.TestRunBean;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportToExcel {
    /**
     * Held in memory for the object's whole life; writeToExcel serializes all of it each time, so
     * every save keeps the rows written earlier.
     */
    private XSSFWorkbook writeWorkBook = new XSSFWorkbook();
    private XSSFSheet authoringSheet = writeWorkBook.createSheet(Constants.SHEET_ISSUE);
    private XSSFSheet executionSheet = writeWorkBook.createSheet(Constants.SHEET_EXECUTION);
    private XSSFSheet statusMappingSheet = writeWorkBook.createSheet(Constants.SHEET_STATUS_MAPPING);
    /**
     * Row number of the last written issue row. It starts at the header row and is shared across
     * recursive calls and repeated writeIssueListToExcel calls, so later lists are appended below
     * earlier ones.
     */
    private int rowIndex = 0;
    private String path;
    /**
     * Singleton whose idKeyMapOfAllIssue is both filled and read by this class.
     */
    private IssueMapping issueMapping = IssueMapping.getInstance();

    /**
     * Writes only the header rows, at row 0 of each of the three sheets, and then saves, so the
     * file exists with headers even if no data is written later; a failing save is thrown from the
     * constructor.
     */
    public ExportToExcel(String path) throws Exception {

        this.path = path;

        MyLogger.debug("Initializing excel file");
        int cellIndex = 0;

        // Author sheet
        Row issueSheetHeader = authoringSheet.createRow(rowIndex);
        // This order fixes the sixteen issue columns, from issue id to folder path, that
        // writeAllIssues fills cell by cell.
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.issueId);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.issueType);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.summary);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.discription);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.priority);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.versions);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.components);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.labels);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.testData);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.expectedResults);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.platform);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.automationId1);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.automationId2);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.sublevel);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.attachment);
        issueSheetHeader.createCell(cellIndex++).setCellValue(Constants.folderPath);

        // Reset so each sheet's header starts at column 0.
        cellIndex = 0;

        // Execution sheet
        Row testExecutionSheetHeader = executionSheet.createRow(rowIndex);
        // Fifteen execution columns; writeTestRunToExcel writes its cells in this same order.
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.testRunId);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.storyId);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.scenarioId);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.testcaseId);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.testStepId);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.resultStatus);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.comment);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.duration);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.errorName);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.message);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.stacktrace);
	testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.errorMetadata);
	testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.errorMessage);
	testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.actualResult);
        testExecutionSheetHeader.createCell(cellIndex++).setCellValue(Constants.defectKeys);

        cellIndex = 0;

        // Status mapping sheet
	Row statusMappingSheetHeader = statusMappingSheet.createRow(rowIndex);
	statusMappingSheetHeader.createCell(cellIndex++).setCellValue(Constants.status);
	statusMappingSheetHeader.createCell(cellIndex++).setCellValue(Constants.backGroundColor);
	statusMappingSheetHeader.createCell(cellIndex++).setCellValue(Constants.textColor);

	writeToExcel();
    }

    public void writeToExcel() throws Exception {
	// The try-with-resources closes the stream even when the write fails; the file at path is
	// replaced, not appended to.
	try (FileOutputStream fos = new FileOutputStream(path)) {
	    writeWorkBook.write(fos);
	}
	MyLogger.debug("excel file updated");
    }

    public void writeIssueListToExcel(ArrayList<ExportIssue> exportIssueList) throws Exception {

	LogManager.getInstance().writeData("Writing issues to excel");
	// true marks these issues as top level, which leaves a blank row before each of them.
	writeAllIssues(exportIssueList, true);
	writeToExcel();
	LogManager.getInstance().writeData("Issues successfully written to excel");
    }

    private void writeAllIssues(ArrayList<ExportIssue> exportIssueList, boolean isTopHierarchy) {

	// Writes each issue, then its children depth first directly below it. Example starting from
	// rowIndex 0: root A goes to row 2, its child A1 to row 3, a grandchild to row 4, and the next
	// root B to row 6, leaving row 5 blank.
	for (ExportIssue exportIssue : exportIssueList) {

	    if (isTopHierarchy) {
		rowIndex = rowIndex + 2;
	    } else {
		rowIndex++;
	    }

	    int cellIndex = 0;

	    Row row = authoringSheet.createRow(rowIndex);
	    // With a key, the key is shown and the id to key pair is recorded for later lookups;
	    // without one, the raw id is shown and nothing is recorded.
	    if (exportIssue.getIssueKey() != null) {

		row.createCell(cellIndex++).setCellValue(exportIssue.getIssueKey());
		issueMapping.idKeyMapOfAllIssue.put(exportIssue.getIssueId(), exportIssue.getIssueKey());

	    } else {
		row.createCell(cellIndex++).setCellValue(exportIssue.getIssueId());
	    }

	    // The step-unit type is shown under the test-step label; any other type, null included, is
	    // written as it is.
	    if (exportIssue.getIssueType() != null && exportIssue.getIssueType().equalsIgnoreCase(Constants.TYPE_STEP_UNIT)) {
		row.createCell(cellIndex++).setCellValue(Constants.TYPE_TEST_STEP);
	    } else
		row.createCell(cellIndex++).setCellValue(exportIssue.getIssueType());

	    row.createCell(cellIndex++).setCellValue(exportIssue.getSummary());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getDescription());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getPriority());

	    // Missing list fields still get an empty cell so the later columns keep their positions.
	    if (exportIssue.getAffectsVersion() != null)
		row.createCell(cellIndex++).setCellValue(new Converter().listOfStringToString(exportIssue.getAffectsVersion()));
	    else
		row.createCell(cellIndex++).setCellValue("");

	    if (exportIssue.getComponents() != null)
		row.createCell(cellIndex++).setCellValue(new Converter().listOfStringToString(exportIssue.getComponents()));
	    else
		row.createCell(cellIndex++).setCellValue("");

	    if (exportIssue.getLabels() != null)
		row.createCell(cellIndex++).setCellValue(new Converter().listOfStringToString(exportIssue.getLabels()));
	    else
		row.createCell(cellIndex++).setCellValue("");
	    row.createCell(cellIndex++).setCellValue(exportIssue.getTestData());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getExpectedResult());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getPlatform());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getAutomationId1());
	    row.createCell(cellIndex++).setCellValue(exportIssue.getAutomationId2());
	    // Fills the sublevel column.
	    row.createCell(cellIndex++).setCellValue(exportIssue.getIsInnerTestCase());
	    // The attachment column is always written empty.
	    row.createCell(cellIndex++).setCellValue("");
	    List<String> paths;
            // Each folder id is turned into a folder path through IssueMapping. Ids with no known
            // path are dropped, and the cell is left empty if no path remains.
            if (exportIssue.getFolderIds() != null && exportIssue.getFolderIds().size() > 0 ){

                List<String> folderIds = exportIssue.getFolderIds();

                paths = new ArrayList<String>();
                for (String folderid : folderIds) {
                    if (IssueMapping.getInstance().getIdFolderPath().get(folderid) != null)
                        paths.add(IssueMapping.getInstance().getIdFolderPath().get(folderid));
                }

                if (paths.size() > 0) {
                    row.createCell(cellIndex++).setCellValue(new Converter().listOfStringToString(paths));
                } else
                    row.createCell(cellIndex++).setCellValue("");

            } else row.createCell(cellIndex++).setCellValue("");


	    // Children are written with isTopHierarchy false, one row each, continuing from the shared
	    // rowIndex.
	    if (exportIssue.getChildren() != null && !exportIssue.getChildren().isEmpty()) {
		this.writeAllIssues(exportIssue.getChildren(), false);

	    }

	}
    }

    /**
     * Each bean goes to row i + 1 of the execution sheet. A bean with a null test-run id creates
     * no row, so its row number stays empty.
     */
    public void writeTestRunToExcel(ArrayList<TestRunBean> testRunList) throws Exception {
	LogManager.getInstance().writeData("Writing TestExecution fields  to excel");
	System.out.println("length of testRun");
	System.out.println(testRunList.size());
	int cellIndex = 0;
	Row row = null;
	try {

	    for (int i = 0; i < testRunList.size(); i++) {

		cellIndex = 0;
		TestRunBean testRunBean = testRunList.get(i);

		
		if(testRunBean.getTestRunIssueId() != null) {
		    row = executionSheet.createRow(i + 1);
		    // Each of these four id columns gets the mapped key when idKeyMapOfAllIssue has one,
		    // and the id itself otherwise.
		    row.createCell(cellIndex++).setCellValue(
			    issueMapping.idKeyMapOfAllIssue.get(testRunBean.getTestRunIssueId()) != null ? issueMapping.idKeyMapOfAllIssue.get(testRunBean.getTestRunIssueId())
					    : testRunBean.getTestRunIssueId());
		    row.createCell(cellIndex++)
			    .setCellValue(issueMapping.idKeyMapOfAllIssue.get(testRunBean.getStoryIssueId()) != null ? issueMapping.idKeyMapOfAllIssue.get(testRunBean.getStoryIssueId())
					    : testRunBean.getStoryIssueId());
		    row.createCell(cellIndex++).setCellValue(
			    issueMapping.idKeyMapOfAllIssue.get(testRunBean.getTestScenarioIssueId()) != null ? issueMapping.idKeyMapOfAllIssue.get(testRunBean.getTestScenarioIssueId())
					    : testRunBean.getTestScenarioIssueId());
		    row.createCell(cellIndex++)
			    .setCellValue(issueMapping.idKeyMapOfAllIssue.get(testRunBean.getActionStepIssueId()) != null ? issueMapping.idKeyMapOfAllIssue.get(testRunBean.getActionStepIssueId())
					    : testRunBean.getActionStepIssueId());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getStepUnitId());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getResultStatus());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getComment());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getDuration());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getErrorName());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getMessage());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getStackTrace());
		    // Without metadata the column index still advances without creating a cell, so the
		    // error message and later values stay under their headers.
		    if (testRunBean.getMetadata() != null && !testRunBean.getMetadata().isNull()) {
			row.createCell(cellIndex++).setCellValue(testRunBean.getMetadata().toString());
		    } else {
			cellIndex++;
		    }
		    row.createCell(cellIndex++).setCellValue(testRunBean.getErrorMessage());
		    row.createCell(cellIndex++).setCellValue(testRunBean.getActualResult());
		    // The defects cell is created only when defects are present, with their ids mapped to
		    // keys.
		    String defectString = testRunBean.getDefects();
                    if (defectString != null) {
                        row.createCell(cellIndex).setCellValue(getCommaSaperatedDefectKey(defectString));
                    }

		}
	    }

	} catch (Exception e) {
	    MyLogger.error("Error", e);
	    throw e;
	}
	writeToExcel();
    }

    public void writeStatusToExcel(List<QTMConnectExecutionStatus> qtmConnectStatusList) throws Exception {
	    try {
		int cellIndex = 0;
		// Rows are numbered by rowCount rather than by i, so skipped statuses leave no gaps below
		// the header.
		int rowCount = 1;
		for (int i = 0; i < qtmConnectStatusList.size(); i++) {
			cellIndex = 0;
			QTMConnectExecutionStatus status = qtmConnectStatusList.get(i);
			// In cloud mode a status is listed only when it has no defaultYn property, with
			// colours taken from color and textColor. Otherwise a status is listed only when its
			// custom property reads true in any letter case, with colours from backColor and
			// foreColor.
			if(Url.isCloud()) {
				if(status.getAdditionalProperties().get("defaultYn") == null) {
					Row row = statusMappingSheet.createRow(rowCount);
					row.createCell(cellIndex++).setCellValue(status.getResultType());
					row.createCell(cellIndex++).setCellValue(status.getAdditionalProperties().get("color").toString());
					row.createCell(cellIndex++).setCellValue(status.getAdditionalProperties().get("textColor").toString());
					rowCount++;
				}
			} else {
				if (status.getAdditionalProperties().get("custom").toString()
					    .equalsIgnoreCase("true")) {
					Row row = statusMappingSheet.createRow(rowCount);
					row.createCell(cellIndex++).setCellValue(status.getResultType());
					row.createCell(cellIndex++).setCellValue(status.getAdditionalProperties().get("backColor").toString());
					row.createCell(cellIndex++).setCellValue(status.getAdditionalProperties().get("foreColor").toString());
					rowCount++;
				}
			}
		}
		writeToExcel();
	}
	catch(Exception e) {
	    MyLogger.error("error in write status", e);
	    throw e;
	}
    }

    /**
     * Splits the ids on commas and replaces each one with its key from idKeyMapOfAllIssue, keeping
     * ids that have no key; the parts are looked up as split, without trimming. Example: "101,102"
     * with 101 mapped to PRJ-5 gives "PRJ-5,102".
     */
    public String getCommaSaperatedDefectKey(String commaSaperatedDefectIds) {
        String defectKey = null;
        if (commaSaperatedDefectIds != null && !commaSaperatedDefectIds.trim().equals("")) {
            String[] defIds = commaSaperatedDefectIds.split(",");
            List<String> defectKeys = new ArrayList<String>();
            for (String defId : defIds) {
                defectKey = issueMapping.idKeyMapOfAllIssue.get(defId);
                if (defectKey != null) {
                    defectKeys.add(defectKey);
                } else {
                    defectKeys.add(defId);
                }
            }
            return String.join(",", defectKeys);
        }
        // Reached only for null or blank input, when defectKey is still null.
        return defectKey;
    }

}
