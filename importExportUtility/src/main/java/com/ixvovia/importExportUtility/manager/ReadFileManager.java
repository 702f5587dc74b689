/*
 * Reads an Excel workbook through Apache POI and turns rows of its three sheets into import
 * records: issue rows become FileRowIssue objects, execution rows become FileRowExecution objects,
 * and status-mapping rows become status-to-color map entries. One shared instance holds the
 * workbook, the three sheets, their last row indexes and the issue header row. initReadfile must
 * run first. checkFileHeaders then validates each sheet's header row, records the issue header row
 * and counts extra custom columns, and readRow and getCustomHeader use that state afterwards. Rows
 * that cannot be used are logged through LogManager and come back as empty objects, and over-long
 * text is cut to limits from Constants with a log line.
 */
package com.ixvovia.importExportUtility.manager;

import com.ixvovia.importExportUtility.model.FileRowExecution;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReadFileManager {

	/**
	 * Shared instance, built on the first getInstance call and dropped by refreshInstance; all
	 * reader state below lives on it.
	 */
	private static ReadFileManager instance = null;
	/**
	 * Static, so it holds the stream from the latest initReadfile call across instances; it is
	 * read only when the workbook is built.
	 */
	private static FileInputStream fileinputstream;
	XSSFWorkbook readWorkbook;
	XSSFSheet readIssueSpreadsheet;
	XSSFSheet readExectionSpreadsheet;
	XSSFSheet readStatusMappingSpreadsheet;
	/**
	 * These hold getLastRowNum values, the zero-based index of each sheet's last row, so a sheet
	 * with a header and 10 data rows gives 10. Loops over data rows run from 1 to this value
	 * inclusive, as readCol does.
	 */
	private int issueRowCount = 0;
	private int executionRowCount = 0;
	private int statusRowCount = 0;
	/**
	 * Zero-based index of the last issue header column in use. It starts at 15, column P, the last
	 * standard column; checkFileHeaders raises it once per non-empty header cell found to the
	 * right, and initReadfile resets it.
	 */
	private int noOfHeaderInFile=15;
	/**
	 * Fixed index of the last standard issue column; columns 0 to 15 (A to P) are the sixteen
	 * standard fields that readRow reads by position.
	 */
	private int noOfHeaderStandard=15;
	/**
	 * Header row of the issue sheet, stored by checkFileHeaders; readRow and getCustomHeader read
	 * custom header names from it only when extra columns were counted.
	 */
	private Row issueHeaderRow=null;

	/**
	 * Creates the shared reader on first use; callers still need initReadfile before any read
	 * method.
	 */
	public static ReadFileManager getInstance() {
		if (instance == null) {
			instance = new ReadFileManager();
		}
		return instance;
	}

	/**
	 * Builds the workbook from the stream and looks up the three sheets by name. POI's getSheet
	 * returns null for a missing sheet, so the following getLastRowNum throws and the catch only
	 * logs it; the remaining counts and the header reset are then skipped, and checkFileHeaders
	 * later reports the missing sheet.
	 */
	public void initReadfile(FileInputStream inputstrem) {
		try {
			fileinputstream = inputstrem;

			// Access the input test file
			readWorkbook = new XSSFWorkbook(fileinputstream);
			// Access the excel sheets
			readIssueSpreadsheet = readWorkbook.getSheet(Constants.SHEET_ISSUE);
			readExectionSpreadsheet = readWorkbook
					.getSheet(Constants.SHEET_EXECUTION);
			readStatusMappingSpreadsheet = readWorkbook
					.getSheet(Constants.SHEET_STATUS_MAPPING);

			issueRowCount = readIssueSpreadsheet.getLastRowNum();
			executionRowCount = readExectionSpreadsheet.getLastRowNum();
			statusRowCount = readStatusMappingSpreadsheet.getLastRowNum();
			
			// Clears custom-header state so a new file is not read with the header row or column
			// count of the previous one; checkFileHeaders must run again to set them.
			issueHeaderRow=null;
			noOfHeaderInFile=noOfHeaderStandard;
		} catch (Exception e) {
			MyLogger.error("Error", e);
		}
	}

	/**
	 * Makes the next getInstance call build a new reader, with counts back at zero and header
	 * state at its defaults, instead of reusing the current one.
	 */
	public static void refreshInstance() {
		instance = null;
	}

	/**
	 * Takes one-based row and column numbers, so readcell(1, 1) reads A1 of the issue sheet. It
	 * reads the string value directly, without the type handling of getCellValue, and assumes the
	 * row and cell exist and hold text.
	 */
	public String readcell(int r, int c) {
		Row row = readIssueSpreadsheet.getRow(r - 1);
		return row.getCell(c - 1).getStringCellValue();
	}

	/**
	 * Reads a zero-based row of the issue sheet into a FileRowIssue by fixed column position, A to
	 * P, plus any custom columns. A missing row returns the new, unfilled object. A row without an
	 * issue id or a usable type, or one that throws while being read, returns a fresh empty
	 * FileRowIssue. Log messages use rowNum + 1, the row number shown in Excel.
	 */
	public FileRowIssue readRow(int rowNo) {
		FileRowIssue issue = new FileRowIssue();

		Row row = readIssueSpreadsheet.getRow(rowNo);

		if (row != null) {
			try {
				// getCellValue gives null for cells that are not text, number or blank, such as
				// formulas, and an empty string for blank or absent cells, so both count as a
				// missing issue id. The summary check only picks the log message; the row is
				// skipped either way.
				if (getCellValue(row, row.getCell(0)) == null
						|| getCellValue(row, row.getCell(0)).isEmpty()) {
					if (getCellValue(row, row.getCell(2)) == null
							|| getCellValue(row, row.getCell(2)).isEmpty()) {
						LogManager.getInstance().writeData(
								"Skip Row No - "
										+ (row.getRowNum() + 1)
										+ ", Issue Id and Issue Summary Not Found.");
						return new FileRowIssue();
					} else {
						LogManager
						.getInstance()
						.writeData("Skip Row No - " + (row.getRowNum() + 1)
								+ ", Issue Id Not Found.");
						return new FileRowIssue();
					}
				} else {
					// matchIssueType returns null for an empty value and a trimmed empty string
					// for an all-space one, so both skip the row; any unrecognised word passes
					// through trimmed and is accepted as the type.
					if (matchIssueType(getCellValue(row, row.getCell(1))) == null
							|| matchIssueType(getCellValue(row, row.getCell(1)))
							.isEmpty()) {
						LogManager
								.getInstance()
								.writeData(
										"Skip Row No - " + (row.getRowNum() + 1)
										+ ", Issue Type Not Found.");
						return new FileRowIssue();
					}
				}

				issue.setIssueId(getCellValue(row, row.getCell(0)));
				issue.setIssueType(matchIssueType(getCellValue(row, row.getCell(1))));

				// A row with an issue id but no summary still imports, with this placeholder
				// summary.
				if (getCellValue(row, row.getCell(2)) == null
						|| getCellValue(row, row.getCell(2)).isEmpty()) {
					issue.setSummary("Dummy Summary");
				} else {

					String summary = getCellValue(row, row.getCell(2));
					// Long summaries split by type. Step units keep their line breaks and are cut
					// only beyond STEP_UNIT_SIZE_LIMIT; this includes rows typed as test steps,
					// because matchIssueType maps those to the step-unit constant. Every other
					// type has its line breaks turned into spaces and is cut to JIRA_CHAR_LIMIT.
					if (summary.length() > Constants.JIRA_CHAR_LIMIT) {
						if (issue.getIssueType().equals(
								Constants.TYPE_STEP_UNIT)) {
							if(summary.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
								LogManager
								.getInstance()
								.writeData(
										"Summary(StepDetail) truncate to "
												+ Constants.STEP_UNIT_SIZE_LIMIT
												+ " Characters at Row No - "
												+ (row.getRowNum() + 1));
								issue.setSummary(summary.substring(0,
										Constants.STEP_UNIT_SIZE_LIMIT));
							}else {
								issue.setSummary(summary);
							}
						} else {
							// Windows line breaks are replaced before bare newlines so each
							// becomes one space rather than two. Flattening can shorten the text,
							// which is why the cut below takes the smaller of the length and the
							// limit.
							summary = summary.replaceAll("\r\n", " ")
									.replaceAll("\n", " ")
									.replaceAll(System.lineSeparator(), " ");
							LogManager.getInstance().writeData(
									"Summary truncate to "
											+ Constants.JIRA_CHAR_LIMIT
											+ " Characters at Row No - "
											+ (row.getRowNum() + 1));
							// Example: a summary one character over the limit that contains two
							// Windows line breaks shrinks by two during flattening, ending one
							// below the limit; substring(0, limit) would then throw, but Math.min
							// keeps the end index at the length.
							issue.setSummary(summary.substring(0,
									Math.min(summary.length(), Constants.JIRA_CHAR_LIMIT)));
						}
					} else {
						// Within the limit, step units keep line breaks as written and other types
						// are flattened to a single line, the same split as in the long-summary
						// branch.
						if (issue.getIssueType().equals(
								Constants.TYPE_STEP_UNIT)) {
							issue.setSummary(summary);
						} else {
							summary = summary.replaceAll("\r\n", " ")
									.replaceAll("\n", " ")
									.replaceAll(System.lineSeparator(), " ");
							issue.setSummary(summary);
						}
					}
				}

				issue.setDescription(getCellValue(row, row.getCell(3)));
				issue.setPriority(getCellValue(row, row.getCell(4)));
				// Columns F, G and H hold comma-separated lists; quoted parts may contain commas,
				// and an empty cell gives an empty list.
				issue.setAffectsVersion(readCommaSaparatedString(getCellValue(
						row, row.getCell(5))));
				issue.setComponents(readCommaSaparatedString(getCellValue(row,
						row.getCell(6))));
				issue.setLabels(readCommaSaparatedString(getCellValue(row,
						row.getCell(7))));

				// Columns I, J and K must be text, number or blank: any other cell type makes
				// getCellValue return null, the length call throws, and the catch below turns the
				// whole row into an empty FileRowIssue.
				String testData = getCellValue(row, row.getCell(8));
				if (testData.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
					LogManager
							.getInstance()
							.writeData(
									"TestData truncate to "
											+ Constants.STEP_UNIT_SIZE_LIMIT
											+ " Characters at Row No - "
											+ (row.getRowNum() + 1));
					issue.setTestData(testData.substring(0,
							Constants.STEP_UNIT_SIZE_LIMIT));
				} else {
					issue.setTestData(testData);
				}
				String expectedResult = getCellValue(row, row.getCell(9));
				if (expectedResult.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
					LogManager
							.getInstance()
							.writeData(
									"Expected Data truncate to "
											+ Constants.STEP_UNIT_SIZE_LIMIT
											+ " Characters at Row No - "
											+ (row.getRowNum() + 1));
					issue.setExpectedResult(expectedResult.substring(0,
							Constants.STEP_UNIT_SIZE_LIMIT));
				} else {
					issue.setExpectedResult(expectedResult);
				}
				String platform = getCellValue(row, row.getCell(10));
				if (platform.length() > Constants.PLATFORM_SIZE_LIMIT) {
					LogManager
							.getInstance()
							.writeData(
									"Platform truncate to "
											+ Constants.PLATFORM_SIZE_LIMIT
											+ " Characters at Row No - "
											+ (row.getRowNum() + 1));
					issue.setPlatform(platform.substring(0,
							Constants.PLATFORM_SIZE_LIMIT));
				} else {
					issue.setPlatform(platform);
				}
				issue.setAutomationId1(getCellValue(row, row.getCell(11)));
				issue.setAutomationId2(getCellValue(row, row.getCell(12)));

				// Any non-empty value in column N sets the inner flag; the text itself is not
				// kept.
				if (getCellValue(row, row.getCell(13)) != null
						&& !getCellValue(row, row.getCell(13)).isEmpty())
					issue.setInner(true);

				issue.setAttachmentPath(getCellValue(row, row.getCell(14)));
				// Column P holds comma-separated folder paths, rewritten by readFolderPaths into a
				// single leading-slash form.
				issue.setFolderPath(readFolderPaths(getCellValue(row, row
						.getCell(15))));
				// The row id is the one-based Excel row number as text, e.g. "5" for row index 4.
				issue.setRowId(Integer.toString(row.getRowNum() + 1));
				
				// READ CUSTOM HEADER DATA
				if(noOfHeaderInFile>noOfHeaderStandard) {
					for(int i=noOfHeaderStandard+1;i<=noOfHeaderInFile;i++) {
						String header  = getCellValue(issueHeaderRow, issueHeaderRow.getCell(i)).trim();
						String value   = getCellValue(row, row.getCell(i));
						if(header!=null && value!=null && !header.isEmpty() && !value.isEmpty() ) {
							issue.setAdditionalProperty(header, value.trim());
						}
					}
				}
			} catch (Exception e) {
				MyLogger.error("Error in Read line" + (rowNo + 1), e);
				return new FileRowIssue();
			}
		}
		return issue;
	}

	/**
	 * Splits a cell's text into trimmed parts on commas outside double quotes, then removes one
	 * pair of quotes that wraps a whole part. Example: a, "b,c" ,d gives a, b,c and d. The split
	 * uses limit -1 so trailing empty parts are kept: "a," gives "a" and an empty string. Null or
	 * empty input gives an empty list.
	 */
	private ArrayList<String> readCommaSaparatedString(String str) {
		ArrayList<String> newList = new ArrayList<String>();
		if (str != null && str.length() > 0) {
			List<String> list = new ArrayList<String>();
			// split on commas that are outside double quotes
			list = Arrays.asList(str.split(
					",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));
			if (list.size() > 0) {
				for (String string : list) {
					string = string.trim();
					if (string.startsWith("\"") && string.endsWith("\""))
						string = string.substring(1, string.length() - 1);
					newList.add(string);
				}
			}
		}
		return newList;
	}

	/**
	 * Splits folder paths as readCommaSaparatedString does, then rewrites each into one form:
	 * forward slashes only, no doubled slashes, no leading All Test Cases root, no trailing slash,
	 * and one leading slash. Parts that end up empty are dropped. Example: All Test
	 * Cases\Login\\Smoke\ becomes /Login/Smoke, and a bare All Test Cases becomes empty and is
	 * dropped.
	 */
	private ArrayList<String> readFolderPaths(String str) {
		ArrayList<String> newList = new ArrayList<String>();
		if (str != null && str.length() > 0) {
			List<String> list = new ArrayList<String>();
			list = Arrays.asList(str.split(
					",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));
			if (list.size() > 0) {
				for (String string : list) {
					string = string.trim();
					if (string.startsWith("\"") && string.endsWith("\""))
						string = string.substring(1, string.length() - 1);
					// The pattern is one escaped backslash, so each backslash becomes a forward
					// slash before slash runs are collapsed.
					string = string.replaceAll("\\\\", "/");
					// Matches a slash followed by any further slashes, collapsing each run to one.
					string=string.replaceAll("(?://*)","/");
					// The root name is removed case-insensitively and only at the start, with or
					// without a leading slash, so /All Test Cases/A leaves /A.
					string=string.replaceAll("^(?i)/All Test Cases", "");
					string=string.replaceAll("^(?i)All Test Cases", "");
					// Trailing slashes are stripped, so a path that was only slashes or only the
					// root becomes empty and is not added below.
					string=string.replaceAll("/*$", "");
					if (!string.startsWith("/") && string.length() > 0)
						string = "/" + string;
					if (string.length() > 0)
						newList.add(string);
				}
			}
		}
		return newList;
	}

	/**
	 * Reads a zero-based row of the execution sheet by fixed column position, A to O. Column A,
	 * the test run id, is required; without it the row is logged and an empty FileRowExecution
	 * returned. A missing row returns the new, unfilled object.
	 */
	public FileRowExecution readExecutionRow(int rowNo) {
		FileRowExecution rowExecution = new FileRowExecution();
		Row row = readExectionSpreadsheet.getRow(rowNo);

		if (row != null) {
			try {
				if (getCellValue(row, row.getCell(0)) == null
						|| getCellValue(row, row.getCell(0)).isEmpty()) {
					LogManager.getInstance().writeData(
							"TestRunId required at Row No - "
									+ (row.getRowNum() + 1));
					return new FileRowExecution();
				}

				rowExecution.setTestRunId(getCellValue(row, row.getCell(0)));
				// Column F is the result status, cut to RESULT_STATUS_LIMIT as readExecutions and
				// readStatusRow also do; a null from a formula or other unsupported cell type
				// leaves the result unset.
				String resultStatus = getCellValue(row, row.getCell(5));
				if (resultStatus != null) {
					if (resultStatus.length() > Constants.RESULT_STATUS_LIMIT) {
						LogManager
								.getInstance()
								.writeData(
										"ResultStatus truncate to "
												+ Constants.RESULT_STATUS_LIMIT
												+ " Characters at Row No - "
												+ (row.getRowNum() + 1));
						rowExecution.setResult(resultStatus.substring(0,
								Constants.RESULT_STATUS_LIMIT));
					} else {
						rowExecution.setResult(resultStatus);
					}
				}
				rowExecution.setTestScenarioId(getCellValue(row, row.getCell(2)));
				rowExecution.setStoryId(getCellValue(row, row.getCell(1)));
				rowExecution.setActionStepId(getCellValue(row, row.getCell(3)));
				rowExecution.setStepUnitId(getCellValue(row, row.getCell(4)));
				// A null comment, from an unsupported cell type, is stored as null rather than
				// failing the length check.
				String comments = getCellValue(row, row.getCell(6));

				if (comments != null
						&& comments.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
					LogManager
							.getInstance()
							.writeData(
									"comments truncate to "
											+ Constants.STEP_UNIT_SIZE_LIMIT
											+ " Characters at Row No - "
											+ (row.getRowNum() + 1));
					rowExecution.setComments(comments.substring(0,
							Constants.STEP_UNIT_SIZE_LIMIT));
				} else {
					rowExecution.setComments(comments);
				}

				rowExecution.setDuration(getCellValue(row, row.getCell(7)));
				rowExecution.setErrorName(getCellValue(row, row.getCell(8)));
				rowExecution.setMessage(getCellValue(row, row.getCell(9)));
				rowExecution.setStacktrace(getCellValue(row, row.getCell(10)));
				rowExecution.setErrorMetaData(getCellValue(row, row.getCell(11)));
				rowExecution.setErrorMessage(getCellValue(row, row.getCell(12)));

				String actualResult = getCellValue(row, row.getCell(13));

				// The actual-result limit depends on the target: STEP_UNIT_SIZE_LIMIT when
				// Url.isCloud() is true, JIRA_CHAR_LIMIT otherwise.
				if (Url.isCloud()) {
					if (actualResult != null
							&& actualResult.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
						LogManager
								.getInstance()
								.writeData(
										"Actual Result truncate to "
												+ Constants.STEP_UNIT_SIZE_LIMIT
												+ " Characters at Row No - "
												+ (row.getRowNum() + 1));
						rowExecution.setActualResult(actualResult.substring(0,
								Constants.STEP_UNIT_SIZE_LIMIT));
					} else {
						rowExecution.setActualResult(actualResult);
					}

				} else {
					if (actualResult != null
							&& actualResult.length() > Constants.JIRA_CHAR_LIMIT) {
						LogManager
								.getInstance()
								.writeData(
										"Actual Result truncate to "
												+ Constants.JIRA_CHAR_LIMIT
												+ " Characters at Row No - "
												+ (row.getRowNum() + 1));
						rowExecution.setActualResult(actualResult.substring(0,
								Constants.JIRA_CHAR_LIMIT));
					} else {
						rowExecution.setActualResult(actualResult);
					}
				}

				// Column O holds comma-separated defect entries, split like the other list cells.
				rowExecution.setDefects(readCommaSaparatedString(getCellValue(
						row, row.getCell(14))));
				rowExecution.setRowId(Integer.toString(row.getRowNum() + 1));
				return rowExecution;

			} catch (Exception e) {
				// The logged number here is the zero-based index passed in; the partial object is
				// dropped and an empty FileRowExecution returned.
				MyLogger.error("Error in Read line" + rowNo, e);
				return new FileRowExecution();
			}
		}
		return rowExecution;
	}

	/**
	 * Returns a one-entry map from the status in column A to a value joining columns B and C with
	 * a comma; e.g. cells Passed, X and Y give Passed mapped to "X,Y". A missing row gives an
	 * empty map, as does a missing color, the latter with a log line.
	 */
	public Map<String, String> readStatusRow(int rowNo) {
		Map<String, String> map = new LinkedHashMap<String, String>();

		Row row = readStatusMappingSpreadsheet.getRow(rowNo);
		if (row != null) {
			if (getCellValue(row, row.getCell(1)) == null
					|| getCellValue(row, row.getCell(1)).isEmpty()
					|| getCellValue(row, row.getCell(2)) == null
					|| getCellValue(row, row.getCell(2)).isEmpty()) {
				LogManager
				.getInstance()
				.writeData(
						"Result Status color not found for status - "
								+ getCellValue(row, row.getCell(0)));
				return map;
			}
			String status = getCellValue(row, row.getCell(0));
			// Statuses get the same cut as result statuses in readExecutionRow and readExecutions,
			// so a long status here and the same status in the execution sheet yield the same key.
			if (status.length() > Constants.RESULT_STATUS_LIMIT) {
				status = status.substring(0, Constants.RESULT_STATUS_LIMIT);
			}
			
			
			map.put(status, getCellValue(row, row.getCell(1)) + ","
					+ getCellValue(row, row.getCell(2)));
		}
		return map;
	}

	/**
	 * Checks the header row of each sheet against expected names from Constants and returns null
	 * when all match, otherwise a text report listing each wrong header with its cell and the
	 * expected name. It also stores the issue header row and counts custom issue columns, state
	 * that readRow and getCustomHeader depend on, so it must be called before them.
	 */
	public String checkFileHeaders() {
		String ErrorMessage = "--- Excel File Validation Details.---" + "\n";
		boolean errorFlag = false;
		Row executionHearderRow=null;
		Row statusHearderRow=null;
		
		//Checking Sheet ///
		try {
			// A sheet missing from the workbook leaves its field null, so getRow throws and the
			// catch records the sheet as not found; a sheet whose first row is empty gives a null
			// row, reported below as having no headers.
			issueHeaderRow = readIssueSpreadsheet.getRow(0);
		} catch (Exception e) {
			ErrorMessage += "TEST AUTHORING Sheet Not Found." + "\n";
			errorFlag = true;
		}
		
		try {
			executionHearderRow = readExectionSpreadsheet.getRow(0);
		} catch (Exception e) {
			ErrorMessage += "TEST EXECUTION Sheet Not Found." + "\n";
			errorFlag = true;
		}
		try {
			statusHearderRow = readStatusMappingSpreadsheet.getRow(0);
		} catch (Exception e) {
			ErrorMessage += "STATUS MAPPING Sheet Not Found." + "\n";
			errorFlag = true;
		}

		// Any exception inside this block, for example a header cell of a type for which
		// getCellValue returns null, returns the report built so far. That string is not null, so
		// the caller sees a validation failure, but it lacks the closing documentation line.
		try {
		//Checking Sheet Column
		/*
		 * Test Issue Header
		 */
		if (issueHeaderRow != null) {
			boolean issueHeaderErrorFlag = false;
			int counter = 0;
			String falseHeaders = "";
			String trueHeaders = "";
			// Each check removes spaces from both sides and compares ignoring case, so Issue Id,
			// issueid and ISSUE ID count as the same name. A mismatch adds the found text and its
			// cell reference to falseHeaders, the expected name to trueHeaders, and raises the
			// counter.
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(0))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.issueId.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(0)) + " at (A1) , ";
				trueHeaders += Constants.issueId + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(1))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.issueType.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(1)) + " at (B1) , ";
				trueHeaders += Constants.issueType + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(2))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.summary.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(2)) + " at (C1) , ";
				trueHeaders += Constants.summary + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(3))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.discription.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(3)) + " at (D1) , ";
				trueHeaders += Constants.discription + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(4))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.priority.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(4)) + " at (E1) , ";
				trueHeaders += Constants.priority + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(5))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.versions.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(5)) + " at (F1) , ";
				trueHeaders += Constants.versions + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(6))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.components.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(6)) + " at (G1) , ";
				trueHeaders += Constants.components + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(7))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.labels.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(7)) + " at (H1) , ";
				trueHeaders += Constants.labels + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(8))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.testData.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(8)) + " at (I1) , ";
				trueHeaders += Constants.testData + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(9))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.expectedResults.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(9)) + " at (J1) , ";
				trueHeaders += Constants.expectedResults + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(10))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.platform.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(10)) + " at (K1) , ";
				trueHeaders += Constants.platform + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(11))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.automationId1.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(11)) + " at (L1) , ";
				trueHeaders += Constants.automationId1 + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(12))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.automationId2.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(12)) + " at (M1) , ";
				trueHeaders += Constants.automationId2 + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(13))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.sublevel.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(13)) + " at (N1) , ";
				trueHeaders += Constants.sublevel + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(14))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.attachment.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(14)) + " at (O1) , ";
				trueHeaders += Constants.attachment + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(issueHeaderRow, issueHeaderRow.getCell(15))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.folderPath.replace(" ", ""))) {
				falseHeaders += getCellValue(issueHeaderRow,
						issueHeaderRow.getCell(15)) + " at (p1) , ";
				trueHeaders += Constants.folderPath + " , ";
				issueHeaderErrorFlag = true;
				counter++;
			}
			// count custom headers after the standard ones
			boolean flag=true;
			// Counts custom headers from column Q rightward: noOfHeaderInFile rises by one per
			// non-empty cell and the loop stops at the first empty or absent one. Example: text in
			// Q and R with S empty leaves noOfHeaderInFile at 17. This runs even when standard
			// headers were wrong.
			while(flag) {
				String nextCell=getCellValue(issueHeaderRow, issueHeaderRow.getCell(noOfHeaderInFile+1));
				if(nextCell.isEmpty()) {
					break;
				}else {
					noOfHeaderInFile++;
				}
			}
			
			// Both lists end in " , "; cutting two characters removes the comma and the space
			// after it. With more than one mismatch, Respectively tells the reader that the two
			// lists pair up in order.
			if (issueHeaderErrorFlag) {
				ErrorMessage += ":: TEST AUTHORING :: "
						+ "\n Found unknown Headers \t :- "
						+ falseHeaders.substring(0, falseHeaders.length()-2)
						+ " \n Please Replace With Expected Headers :- "
						+ trueHeaders.substring(0, trueHeaders.length()-2) + " ";
				if (counter > 1) {
					ErrorMessage += "Respectively" + "\n\n";
				} else {
					ErrorMessage += "\n\n";
				}
				errorFlag = true;
			}

		} else {
			ErrorMessage += ":: TEST AUTHORING :: " + "\n Not Found Any Headers.";
			errorFlag = true;
		}

		

		/*
		 * Test execution Header 
		 */
		if (executionHearderRow != null) {
			boolean executionHeaderErrorFlag = false;
			int counter = 0;
			String falseHeaders = "";
			String trueHeaders = "";
			// The execution sheet is checked the same way, over columns A to N.
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(0))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.testRunId.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(0)) + " at (A1) , ";
				trueHeaders += Constants.testRunId + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(1))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.storyId.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(1)) + " at (B1) , ";
				trueHeaders += Constants.storyId + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(2))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.scenarioId.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(2)) + " at (C1) , ";
				trueHeaders += Constants.scenarioId + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(3))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.testcaseId.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(3)) + " at (D1) , ";
				trueHeaders += Constants.testcaseId + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(4))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.testStepId.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(4)) + " at (E1) , ";
				trueHeaders += Constants.testStepId + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(5))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.resultStatus.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(5)) + " at (F1) , ";
				trueHeaders += Constants.resultStatus + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(6))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.comment.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(6)) + " at (G1) , ";
				trueHeaders += Constants.comment + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(7))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.duration.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(7)) + " at (H1) , ";
				trueHeaders += Constants.duration + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(8))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.errorName.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(8)) + " at (I1) , ";
				trueHeaders += Constants.errorName + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(9))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.message.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(9)) + " at (J1) , ";
				trueHeaders += Constants.message + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(10))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.stacktrace.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(10)) + " at (K1) , ";
				trueHeaders += Constants.stacktrace + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(11))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.errorMetadata.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(11)) + " at L1) , ";
				trueHeaders += Constants.errorMetadata + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(12))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.errorMessage.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(12)) + " at (M1) , ";
				trueHeaders += Constants.errorMessage + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(executionHearderRow, executionHearderRow.getCell(13))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.actualResult.replace(" ", ""))) {
				falseHeaders += getCellValue(executionHearderRow,
						executionHearderRow.getCell(13)) + " at (N1) , ";
				trueHeaders += Constants.actualResult + " , ";
				executionHeaderErrorFlag = true;
				counter++;
			}
			
			
			
			if (executionHeaderErrorFlag) {
				ErrorMessage += ":: TEST EXECUTION :: "
						+ "\n Found unknown Headers \t :- "
						+ falseHeaders.substring(0, falseHeaders.length()-2)
						+ " \n Please Replace With Expected Headers :- "
						+ trueHeaders.substring(0, trueHeaders.length()-2) + " ";
				if (counter > 1) {
					ErrorMessage += "Respectively" + "\n\n";
				} else {
					ErrorMessage += "\n\n";
				}
				errorFlag = true;
			}

		} else {
			ErrorMessage += ":: TEST EXECUTION :: " + "\n Not Found Any Headers.";
			errorFlag = true;
		}

		
		
		/*
		 * STATUS MAPPING HEADER
		 */
		
		if (statusHearderRow != null) {
			boolean statusHeaderErrorFlag = false;
			int counter = 0;
			String falseHeaders = "";
			String trueHeaders = "";
			// The status sheet needs three headers, A to C, the columns readStatusRow reads into
			// its map entry.
			if (!getCellValue(statusHearderRow, statusHearderRow.getCell(0))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.status.replace(" ", ""))) {
				falseHeaders += getCellValue(statusHearderRow,
						statusHearderRow.getCell(0)) + " at (A1) , ";
				trueHeaders += Constants.status + " , ";
				statusHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(statusHearderRow, statusHearderRow.getCell(1))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.backGroundColor.replace(" ", ""))) {
				falseHeaders += getCellValue(statusHearderRow,
						statusHearderRow.getCell(1)) + " at (B1) , ";
				trueHeaders += Constants.backGroundColor + " , ";
				statusHeaderErrorFlag = true;
				counter++;
			}
			if (!getCellValue(statusHearderRow, statusHearderRow.getCell(2))
					.replace(" ", "").trim().equalsIgnoreCase(Constants.textColor.replace(" ", ""))) {
				falseHeaders += getCellValue(statusHearderRow,
						statusHearderRow.getCell(2)) + " at (C1) , ";
				trueHeaders += Constants.textColor + " , ";
				statusHeaderErrorFlag = true;
				counter++;
			}
			
			
			if (statusHeaderErrorFlag) {
				ErrorMessage += ":: STATUS MAPPING :: "
						+ "\n Found unknown Headers \t :- "
						+ falseHeaders.substring(0, falseHeaders.length()-2)
						+ " \n Please Replace With Expected Headers :- "
						+ trueHeaders.substring(0, trueHeaders.length()-2) + " ";
				if (counter > 1) {
					ErrorMessage += "Respectively" + "\n\n";
				} else {
					ErrorMessage += "\n\n";
				}
				errorFlag = true;
			}

		} else {
			ErrorMessage += ":: STATUS MAPPING :: " + "\n Not Found Any Headers.";
			errorFlag = true;
		}
		} catch (Exception e) {
			return ErrorMessage;
		}
		
		
		// Reached only when the checks finished without an exception; null then means the file
		// passed.
		ErrorMessage += "\n :: For more information, please visit QMetry Import documentation. :: "
				+ "\n";
		if (errorFlag) {
			return ErrorMessage;
		} else {
			return null;
		}
	}

	/**
	 * Returns only the result status of a zero-based execution row, cut to RESULT_STATUS_LIMIT, or
	 * null when the row is missing or the status cell is empty or of an unsupported type.
	 */
	public String readExecutions(int rowNo) {
		
		Row row = readExectionSpreadsheet.getRow(rowNo);

		if (row != null) {
			
			String resultStatus = getCellValue(row, row.getCell(5));
			
			if (resultStatus == null || resultStatus.isEmpty()) {
				return null;
			} else {
				if(resultStatus.length() > Constants.RESULT_STATUS_LIMIT) {
					return resultStatus.substring(0, Constants.RESULT_STATUS_LIMIT);
				}
				 return resultStatus;
			}

		}
		return null;
	}

	/**
	 * Turns a cell into text: strings as stored, numbers as described below, blank or absent cells
	 * as an empty string, and any other type, such as formula, boolean or error cells, as null.
	 * Callers depend on the null versus empty distinction for their skip and failure rules.
	 */
	private String getCellValue(Row row, Cell cell) {
		String val = null;
		if (cell != null) {
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				val = cell.getStringCellValue();
			} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				Double number = cell.getNumericCellValue();
				// whole numbers are written without a decimal part
				if (number - number.longValue() != 0) {
					// Fractions use Double.toString, so 3.5 gives "3.5" but 0.00001 gives
					// "1.0E-5".
					val = String.valueOf(number);
				} else {
					// Example: 42.0 gives "42". Date cells are numeric in POI, so they come out as
					// serial day numbers here.
					val = String.valueOf(number.longValue());
				}
			} else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
				val = new String();
			}
		} else {
			val = new String();
		}
		return val;
	}

	/**
	 * Maps a type name to its constant case-insensitively, ignoring surrounding spaces. An unknown
	 * type is returned trimmed, so callers treat only an empty or all-space value as missing. A
	 * null argument (a cell with no text) gives null.
	 */
	private String matchIssueType(String issuetype) {
		if (issuetype != null && !issuetype.isEmpty()) {
			if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO)
					|| issuetype.trim().equalsIgnoreCase(
							Constants.TYPE_TEST_SCENARIO)) {
				return Constants.TYPE_TEST_SCENARIO;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_ACTION_STEP)
					|| issuetype.trim().equalsIgnoreCase(
							Constants.TYPE_ACTION_STEP)) {
				return Constants.TYPE_ACTION_STEP;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_CASE)
					|| issuetype.trim().equalsIgnoreCase(
							Constants.TYPE_TEST_CASE)) {
				return Constants.TYPE_TEST_CASE;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_RUN)
					|| issuetype.trim().equalsIgnoreCase(Constants.TYPE_TEST_RUN)) {
				return Constants.TYPE_TEST_RUN;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_STEP_UNIT)
					|| issuetype.trim().equalsIgnoreCase(
							Constants.TYPE_STEP_UNIT)) {
				return Constants.TYPE_STEP_UNIT;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_STEP)
					|| issuetype.trim().equalsIgnoreCase(
							Constants.TYPE_TEST_STEP)) {
				// Test step is folded into the step-unit constant, so rows of either name get
				// step-unit handling in readRow.
				return Constants.TYPE_STEP_UNIT;
			} else {
				return issuetype.trim();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the last row index of the issue sheet, not a row count; see issueRowCount.
	 */
	public int getIssueRowCount() {
		return issueRowCount;
	}

	public int getExecutionRowCount() {
		return executionRowCount;
	}

	public int getStatusRowCount() {
		return statusRowCount;
	}

	/**
	 * Lists custom issue header names from column Q to the last counted one, trimmed and in column
	 * order; empty until checkFileHeaders has counted extra columns.
	 */
	public List<String> getCustomHeader(){
		List<String> list = new ArrayList<>();
		if(noOfHeaderInFile>noOfHeaderStandard) {
			for(int i=noOfHeaderStandard+1;i<=noOfHeaderInFile;i++) {
				String nextCell=getCellValue(issueHeaderRow, issueHeaderRow.getCell(i));
				if(!nextCell.isEmpty()) {
					list.add(nextCell.trim());
				}
			}
		}
		return list;
	}
	
	/**
	 * Collects distinct values of zero-based column colNo across all issue data rows, splitting
	 * each cell on commas as readRow does for list columns. Rows without an issue id or a usable
	 * type are skipped, as readRow skips them. The HashSet drops duplicates and keeps no order; an
	 * empty part, as from a trailing comma, is kept as an empty string.
	 */
	public HashSet<String> readCol(int colNo) {
		Row row;

		HashSet<String> affectsVersion = new HashSet<String>();
		for (int rowNo = 1; rowNo <= getIssueRowCount(); rowNo++) {
		
			row = readIssueSpreadsheet.getRow(rowNo);

			if (row == null || matchIssueType(getCellValue(row, row.getCell(1))) == null || matchIssueType(getCellValue(row, row.getCell(1))).isEmpty()
					 || getCellValue(row, row.getCell(0)) == null || getCellValue(row, row.getCell(0)).isEmpty()) {
				continue;
			}
			affectsVersion.addAll(readCommaSaparatedString(getCellValue(row, row.getCell(colNo))));
		}
	
		return affectsVersion;
	}
}
