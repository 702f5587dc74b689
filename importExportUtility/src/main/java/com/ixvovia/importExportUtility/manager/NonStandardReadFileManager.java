/*
 * Reads a user-laid-out .xlsx sheet into FileRowIssue objects, using header names rather than
 * fixed column positions. A caller gets the shared instance, opens the stream with initReadfile
 * and picks a sheet with readMetadata. Next, checkFileHeaders validates row 0, and the caller
 * fills colHeaderMap with header text to column index. saperateMap then moves the standard columns
 * into fields, and readRow or readCol run per data row. Rows without a key get ids from the static
 * keyNo counter, which restarts at 0 only when getInstance builds a new instance after
 * refreshInstance.
 */
package com.ixvovia.importExportUtility.manager;

import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class NonStandardReadFileManager {
	/**
	 * Shared instance; refreshInstance sets it to null so the next getInstance builds a fresh one
	 * and resets keyNo.
	 */
	private static NonStandardReadFileManager instance = null;
	/**
	 * Static, so it is shared by every instance and replaced on each initReadfile.
	 */
	private static FileInputStream fileinputstream=null;
	XSSFWorkbook readWorkbook;
	XSSFSheet readIssueSpreadsheet;
	/**
	 * Zero-based index of the last row from getLastRowNum; with the header at row 0, data rows are
	 * 1..issueRowCount inclusive.
	 */
	private int issueRowCount = 0;
	/**
	 * Count of consecutive non-empty header cells from column 0, as found by checkFileHeaders.
	 */
	private int noOfHeader = 0;
	private Row issueHeaderRow = null;
	/**
	 * Header text mapped to column index. After saperateMap it holds only the headers that are not
	 * standard columns, and readRow treats these as custom-field headers.
	 */
	public Map<String, Integer> colHeaderMap = new HashMap<String, Integer>();
	/**
	 * Column indexes copied from colHeaderMap by saperateMap; null when that header was not
	 * mapped, and readRow then skips the field.
	 */
	Integer keyColNo;
	Integer issueTypeColNo;
	Integer summaryColNo;
	Integer descriptionColNo;
	Integer priorityColNo;
	Integer affectedVerColNo;
	Integer componantColNo;
	Integer labelsColNo;
	Integer subLevelColNo;
	Integer testDataColNo;
	Integer expectedResColNo;
	Integer folderPathColNo;
	/**
	 * Next generated issue id for rows with no key. It is static, so it keeps counting across
	 * calls to readRow.
	 */
	static int keyNo;

	public Map<String, Integer> getColHeaderMap() {
		return colHeaderMap;
	}

	public void refreshColHeaderMap() {
		// Clears the same map object, so any reference returned earlier by getColHeaderMap sees
		// the clear too.
		this.colHeaderMap.clear();
	}

	public void setColHeaderMap(Map<String, Integer> colHeaderMap) {
		// Stores the caller's map itself, so saperateMap later removes entries from that same map.
		this.colHeaderMap = colHeaderMap;
	}

	public void putColHeaderMap(String key, Integer value) {
		colHeaderMap.put(key, value);
	}

	public static NonStandardReadFileManager getInstance() {
		if (instance == null) {
			instance = new NonStandardReadFileManager();
			keyNo = 0;
		}
		return instance;
	}
	public static void refreshInstance() {
		instance = null;
	}
/**
 * Resets the header state so a new file is validated from scratch. If the stream is not a readable
 * workbook, the error is only logged and readWorkbook keeps its previous value.
 */
public void initReadfile(FileInputStream inputstrem)  {
	try {
		fileinputstream=inputstrem;
		readWorkbook = new XSSFWorkbook(fileinputstream);	
		this.issueHeaderRow = null;
		this.noOfHeader = 0;
	} catch (Exception e) {
		MyLogger.error("Error", e);
	}
}
	public void readMetadata(String sheetName) {
			// Must run before checkFileHeaders, readRow and readCol, which all read
			// readIssueSpreadsheet.
			readIssueSpreadsheet = readWorkbook.getSheet(sheetName);
			issueRowCount = readIssueSpreadsheet.getLastRowNum();
			
	}
	public List<String> getAllSheetsName() {
		List<String> sheets = new ArrayList<String>();
		for (int i = 0; i < readWorkbook.getNumberOfSheets(); i++) {
			sheets.add(readWorkbook.getSheetName(i));
		}
		return sheets;
	}

	/**
	 * Whole numbers lose the decimal point: 12.0 gives "12", while 12.5 gives "12.5". Blank or
	 * absent cells give "". Any other cell type, such as formula or boolean, gives null.
	 */
	private String getCellValue(Row row, Cell cell) {
		String val = null;
		if (cell != null) {
			if (cell.getCellType() == Cell.CELL_TYPE_STRING)
				val = cell.getStringCellValue();
			else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
				double number = cell.getNumericCellValue();
				if ((number - (long) number) != 0) {
					val = String.valueOf(number);
				} else {
					val = String.valueOf(((long) number));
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
	  * Returns null when the headers are valid, or a short user-facing message otherwise; the
	  * longer ErrorMessage goes only to the debug log. The scan walks row 0 from column 0 and
	  * stops at the first empty cell. For example, headers A, B, empty, C give noOfHeader 2, and C
	  * is never read.
	  */
	 public String checkFileHeaders() {
		 String ErrorMessage="--- Excel File Validation Details.---\n";
		 String dispErorrMsg="";
		 int headerCount=-1;
		 boolean errorFlag=false;
		 try {
			 // Throws when no sheet was selected, which is reported as the sheet not being found;
			 // a sheet with no row 0 instead leaves issueHeaderRow null.
			 issueHeaderRow=readIssueSpreadsheet.getRow(0);
			 }
		 	catch (Exception e) {
			 ErrorMessage+="TEST AUTHORING Sheet Not Found.\n";
			 dispErorrMsg+="TEST AUTHORING Sheet Not Found.\n";
			 errorFlag=true;
			}
		try{
			 Set<String> duplicateSet=new HashSet<String>();
			 boolean isDuplicate=false;
			 if(issueHeaderRow!=null) {
				 boolean flag=true;
				 String nextCell;
				 while(flag) {
					 // headerCount starts at -1 so the first cell read is column 0. Runs of two or
					 // more spaces are collapsed before comparing, so "Issue  Type" and "Issue
					 // Type" count as duplicates. A header cell whose getCellValue is null makes
					 // this throw into the outer catch.
					 nextCell=new String(getCellValue(issueHeaderRow, issueHeaderRow.getCell(headerCount+1))).trim().replaceAll("\\s{2,}"," ");
					 if(nextCell.isEmpty()) {
						 flag=false;
					 }else {
						 headerCount++;
						 if(!duplicateSet.contains(nextCell)) {
							 duplicateSet.add(nextCell);
						 }else {
							 errorFlag=true;
							 ErrorMessage=ErrorMessage+"Sheet Contains Duplicate Headers";
							 dispErorrMsg="\nSheet Contains Duplicate Headers";
							 isDuplicate=true;
							 // Stops at the first repeated header, so noOfHeader counts only the
							 // cells before it. isDuplicate then suppresses the two-header
							 // message.
							 break;
						 }
					 }
				 }
				 noOfHeader=headerCount+1;
				 if((!isDuplicate) && (noOfHeader<2)) {
					 errorFlag=true;
					 ErrorMessage+=":: TEST AUTHORING :: \n Atleast Two Headers Are Required\nTo Map Issue Type and Summary";
					 dispErorrMsg+="\n Atleast Two Headers required\n To Map Issue Type and Summary.";
				 }
				 }else{
					 ErrorMessage+=":: TEST AUTHORING :: \n Not Found Any Headers.";
					 dispErorrMsg+="\n Not Found Any Headers.\n Please Provide Headers At First Row.";
					 errorFlag=true;	 
				 }
		 }catch (Exception e) {
				// Returns the long log-style text built so far, not the short display message.
				return ErrorMessage;
		 }
		 ErrorMessage+="\n :: For more information, please visit Qmetry Import confluence documentation. :: \n";
		 if(errorFlag) {
			 MyLogger.debug("Invalid Custom File="+ErrorMessage);
			 return dispErorrMsg;
		 }else {
			 return null;
		 }
		 }

	 public List<String> getCustomHeader() {
		List<String> list=new ArrayList<>();
			// Reads columns 0 through noOfHeader inclusive; the last index is normally the empty
			// cell that ended the scan. Empty cells are dropped, and the text is normalised the
			// same way checkFileHeaders compared it.
			for(int i=0;i<=noOfHeader;i++) {
				String nextCell=new String(getCellValue(issueHeaderRow, issueHeaderRow.getCell(i)).trim().replaceAll("\\s{2,}"," "));
				if(!nextCell.isEmpty()) {
					list.add(nextCell.trim());
				}
		}
		return list;
	 }
	 
	public int getIssueRowCount() {
		return issueRowCount;
	}
	 /**
	  * Run once after colHeaderMap is filled and before readRow or readCol. A second call would
	  * set every column field to null, because the keys are already removed.
	  */
	 public void saperateMap() {
		 keyColNo=colHeaderMap.get(Constants.jiraKey);
		 issueTypeColNo = colHeaderMap.get(Constants.issueType);
		 summaryColNo = colHeaderMap.get(Constants.summary);
		 descriptionColNo = colHeaderMap.get(Constants.discription);
		 priorityColNo = colHeaderMap.get(Constants.priority);
		 affectedVerColNo = colHeaderMap.get(Constants.jiraFixVersion);
		 componantColNo = colHeaderMap.get(Constants.jiraComponants);
		 labelsColNo = colHeaderMap.get(Constants.labels);
		 subLevelColNo = colHeaderMap.get(Constants.sublevel);
		 testDataColNo=colHeaderMap.get(Constants.testData);
		 expectedResColNo=colHeaderMap.get(Constants.expectedResults);
		 folderPathColNo=colHeaderMap.get(Constants.folderPath);
		 colHeaderMap.remove(Constants.jiraKey);
		 colHeaderMap.remove(Constants.issueType);
		 colHeaderMap.remove(Constants.summary);
		 colHeaderMap.remove(Constants.discription);
		 colHeaderMap.remove(Constants.priority);
		 colHeaderMap.remove(Constants.jiraFixVersion);
		 colHeaderMap.remove(Constants.jiraComponants);
		 colHeaderMap.remove(Constants.labels);
		 colHeaderMap.remove(Constants.sublevel);
		 colHeaderMap.remove(Constants.testData);
		 colHeaderMap.remove(Constants.expectedResults);
		 colHeaderMap.remove(Constants.folderPath);
	 }
	 
	/**
	 * Returns an empty FileRowIssue when the type is missing or any step throws, for example a
	 * formula cell in the test data column. A row absent from the sheet returns the new, unfilled
	 * issue.
	 */
	public FileRowIssue readRow(int rowNo) {

		Row testStepRow;
		FileRowIssue issue = new FileRowIssue();
		testStepRow = readIssueSpreadsheet.getRow(rowNo);
		if (testStepRow != null) {
			try {

				// Missing or empty key cells take keyNo as the id. For example, with keyNo at 0,
				// the first two such rows get "0" and "1". The counter advances even if the row is
				// later skipped.
				if (keyColNo == null || getCellValue(testStepRow, testStepRow.getCell(keyColNo)) == null
						|| getCellValue(testStepRow, testStepRow.getCell(keyColNo)).isEmpty()) {
					issue.setIssueId(keyNo + "");
					keyNo++;
				}
				if (issueTypeColNo == null
						|| (matchIssueType(getCellValue(testStepRow, testStepRow.getCell(issueTypeColNo))) != null
								&& !matchIssueType(getCellValue(testStepRow, testStepRow.getCell(issueTypeColNo)))
										.isEmpty())) {
					if (keyColNo != null) {
						issue.setIssueId(getCellValue(testStepRow, testStepRow.getCell(keyColNo)));
					}
					issue.setIssueType(matchIssueType(getCellValue(testStepRow, testStepRow.getCell(issueTypeColNo))));
					// A missing or empty summary is replaced by the placeholder text so the issue
					// still has one.
					if (summaryColNo == null || getCellValue(testStepRow, testStepRow.getCell(summaryColNo)) == null
							|| getCellValue(testStepRow, testStepRow.getCell(summaryColNo)).isEmpty()) {
						issue.setSummary("Dummy Summary");
					} else {
						String summary = getCellValue(testStepRow, testStepRow.getCell(summaryColNo));
						// Over JIRA_CHAR_LIMIT, step-unit rows keep their line breaks and are cut
						// only beyond STEP_UNIT_SIZE_LIMIT. Other types have line breaks turned
						// into spaces and are cut to JIRA_CHAR_LIMIT. Each cut is logged with the
						// 1-based row number.
						if (summary.length() > Constants.JIRA_CHAR_LIMIT) {
							if (issue.getIssueType().equals(Constants.TYPE_STEP_UNIT)) {
								if (summary.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
									LogManager.getInstance()
											.writeData("Summary(StepDetail) truncate to " + Constants.STEP_UNIT_SIZE_LIMIT
													+ " Characters at Row No - " + (testStepRow.getRowNum()+1));
									issue.setSummary(summary.substring(0, Constants.STEP_UNIT_SIZE_LIMIT));
								} else {
									issue.setSummary(summary);
								}
							} else {
								// "\r\n" is replaced first so a Windows line break becomes one
								// space, not two.
								summary = summary.replaceAll("\r\n", " ").replaceAll("\n", " ")
										.replaceAll(System.lineSeparator(), " ");
								LogManager.getInstance().writeData("Summary truncate to " + Constants.JIRA_CHAR_LIMIT
										+ " Characters at Row No - " + (testStepRow.getRowNum()+1));
								issue.setSummary(summary.substring(0, Math.min(summary.length(), Constants.JIRA_CHAR_LIMIT)));
							}
						} else {
							if (issue.getIssueType().equals(Constants.TYPE_STEP_UNIT)) {
								issue.setSummary(summary);
							} else {
								summary = summary.replaceAll("\r\n", " ").replaceAll("\n", " ")
										.replaceAll(System.getProperty("line.separator"), " ");
								issue.setSummary(summary);
							}
						}
					}
					if (descriptionColNo != null) {
						issue.setDescription(getCellValue(testStepRow, testStepRow.getCell(descriptionColNo)));
					}
					if (priorityColNo != null) {
						issue.setPriority(getCellValue(testStepRow, testStepRow.getCell(priorityColNo)));
					}
					if (affectedVerColNo != null) {
						issue.setAffectsVersion(readCommaSaparatedString(
								getCellValue(testStepRow, testStepRow.getCell(affectedVerColNo))));
					}
					if (componantColNo != null) {
						issue.setComponents(readCommaSaparatedString(
								getCellValue(testStepRow, testStepRow.getCell(componantColNo))));
					}
					if (labelsColNo != null) {
						issue.setLabels(readCommaSaparatedString(getCellValue(testStepRow, testStepRow.getCell(labelsColNo))));
					}
					if (testDataColNo != null) {
						String testData = getCellValue(testStepRow, testStepRow.getCell(testDataColNo));
						// Test data and expected result are capped at STEP_UNIT_SIZE_LIMIT
						// whatever the issue type.
						if (testData.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
							LogManager.getInstance()
									.writeData("TestData truncate to " + Constants.STEP_UNIT_SIZE_LIMIT
											+ " Characters at Row No - " + (testStepRow.getRowNum()+1));
							issue.setTestData(testData.substring(0, Constants.STEP_UNIT_SIZE_LIMIT));
						} else {
							issue.setTestData(testData);
						}
					}
					if (folderPathColNo != null) {
						issue.setFolderPath(
								readFolderPaths(getCellValue(testStepRow, testStepRow.getCell(folderPathColNo))));
					}
					if (expectedResColNo != null) {
						String expectedResult = getCellValue(testStepRow, testStepRow.getCell(expectedResColNo));
						if (expectedResult.length() > Constants.STEP_UNIT_SIZE_LIMIT) {
							LogManager.getInstance()
									.writeData("Expected Data truncate to " + Constants.STEP_UNIT_SIZE_LIMIT
											+ " Characters at Row No - " + (testStepRow.getRowNum()+1));
							issue.setExpectedResult(
									expectedResult.substring(0, Constants.STEP_UNIT_SIZE_LIMIT));
						} else {
							issue.setExpectedResult(expectedResult);
						}
					}
					// Any non-empty sublevel cell marks the issue as inner; the cell's actual
					// value is ignored.
					if (subLevelColNo != null
							&& getCellValue(testStepRow, testStepRow.getCell(subLevelColNo)) != null
							&& !getCellValue(testStepRow, testStepRow.getCell(subLevelColNo)).isEmpty()) {
						issue.setInner(true);
					}
					// Stored as the 1-based row number a user sees in Excel.
					issue.setRowId(Integer.toString(testStepRow.getRowNum() + 1));
					// For each remaining header, the mapped custom field with the same name is
					// looked up. A non-empty trimmed value is stored under that field's key, and
					// the first name match ends the search.
					Set<Map.Entry<String, Integer>> headerEntries = colHeaderMap.entrySet();

					// Match remaining headers to mapped custom fields by name
					Iterator<Map.Entry<String, Integer>> headerIterator = headerEntries.iterator();
					while (headerIterator.hasNext()) {
						Map.Entry<String, Integer> header = headerIterator.next();
						System.out.println("Key: " + header.getKey() + " & Value: " + header.getValue());
						Map<String, CustomFields> mappedFields = IssueMapping.getInstance().getIssueMappedCustomFields();
						Set<Map.Entry<String, CustomFields>> mappedFieldEntries = mappedFields.entrySet();
						Iterator<Map.Entry<String, CustomFields>> mappedFieldIterator = mappedFieldEntries.iterator();
						while (mappedFieldIterator.hasNext()) {
							Map.Entry<String, CustomFields> mappedField = mappedFieldIterator.next();
							if (mappedField != null && header != null) {
								if (mappedField.getValue().getName().equals(header.getKey())) {
									String value = getCellValue(testStepRow, testStepRow.getCell(colHeaderMap.get(header.getKey())));
									if(value != null && !value.isEmpty()) issue.setAdditionalProperty(mappedField.getKey(),value.trim());
									break;
								}
							}
						}
					}
				} else {
					LogManager.getInstance().writeData("Skip Row No - " + (testStepRow.getRowNum()+1)
							+ ", Issue Type Not Found.");
					// Returns a fresh object, so the partly filled issue and any generated id are
					// dropped, although keyNo has already advanced.
					return new FileRowIssue();
				}
			} catch (Exception e) {
				MyLogger.error("Error in Read line" + (rowNo + 1), e);
				return new FileRowIssue();
			}

		}
		return issue;
	}
	
	/**
	 * Same quote-aware split as readFolderPaths: `a, "b,c" ,d` gives [a, b,c, d]. A limit of -1
	 * keeps trailing empties, so "a," gives [a, ""], while null or "" gives an empty list.
	 */
	private ArrayList<String> readCommaSaparatedString(String row) {
		ArrayList<String> newList = new ArrayList<String>();

		if (row != null && row.length() > 0) {

			List<String> list = new ArrayList<String>();
			// split on commas outside double quotes
			list = Arrays.asList(row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));

			if (list.size() > 0) {
				for (String str : list) {
					// Surrounding quotes are stripped only after trimming, so spaces outside the
					// quotes do not block the strip.
					str = str.trim();
					if (str.startsWith("\"") && str.endsWith("\"")) {
						str = str.substring(1, str.length() - 1);
					}
					newList.add(str);
				}
			}
		}
		return newList;
	}
	/**
	 * Matching ignores case and surrounding spaces. TYPE_TEST_STEP is folded into TYPE_STEP_UNIT,
	 * and unknown types come back trimmed rather than rejected. Whitespace-only input gives "",
	 * which readRow treats as missing; a cell with no text (null) gives null.
	 */
	private String matchIssueType(String issuetype) {

		if (issuetype != null && !(issuetype.isEmpty())) {
			if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO)) {
				return Constants.TYPE_TEST_SCENARIO;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_ACTION_STEP)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_ACTION_STEP)) {
				return Constants.TYPE_ACTION_STEP;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_CASE)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_TEST_CASE)) {
				return Constants.TYPE_TEST_CASE;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_RUN)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_TEST_RUN)) {
				return Constants.TYPE_TEST_RUN;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_STEP_UNIT)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_STEP_UNIT)) {
				return Constants.TYPE_STEP_UNIT;
			} else if (issuetype.equalsIgnoreCase(Constants.TYPE_TEST_STEP)
					|| (issuetype.trim()).equalsIgnoreCase(Constants.TYPE_TEST_STEP)) {
				return Constants.TYPE_STEP_UNIT;
			} else {
				return issuetype.trim();
			}

		} else {
			return null;
		}
	}
	  /**
	   * Collects distinct values from column colNo across data rows 1..issueRowCount, splitting
	   * each cell on commas. Only rows whose type cell maps to a non-empty type are used, so
	   * issueTypeColNo must be set by saperateMap first, or the set stays empty.
	   */
	  public HashSet<String> readCol(int colNo){ 
		  HashSet<String> affectsVersion = new HashSet<>(); Row row;
		  for(int rowNo=1;rowNo<=getIssueRowCount();rowNo++){
			  row = readIssueSpreadsheet.getRow(rowNo); if (row != null) {
				  if((issueTypeColNo != null &&
				  (matchIssueType(getCellValue(row, row.getCell(issueTypeColNo))) != null &&
				  !matchIssueType(getCellValue(row, row.getCell(issueTypeColNo))).isEmpty())) )
				  affectsVersion.addAll(readCommaSaparatedString(getCellValue(row, row.getCell(colNo)))); } }
	  return affectsVersion; }
	 
	/**
	 * Splits like readCommaSaparatedString, then normalises each path. For example, `All Test
	 * Cases\Login\\Smoke\` becomes "/Login/Smoke". Entries that end up empty, such as the bare
	 * root name, are dropped.
	 */
	private ArrayList<String> readFolderPaths(String row) {
		ArrayList<String> newList = new ArrayList<>();
		if (row != null && row.length() > 0) {
			List<String> list = new ArrayList<>();
			list = Arrays.asList(row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1));
			if (list.size() > 0) {
				for (String str : list) {
					str = str.trim();
					if (str.startsWith("\"") && str.endsWith("\"")) {
						str = str.substring(1, str.length() - 1);
					}
					str = str.replaceAll("\\\\", "/");
					// Collapses each run of slashes to one, which also covers doubled backslashes
					// converted on the line above.
					str = str.replaceAll("(?://*)", "/");
					// Strips the root folder name case-insensitively, with or without a leading
					// slash, because every path is stored relative to it.
					str = str.replaceAll("^(?i)/All Test Cases", "");
					str = str.replaceAll("^(?i)All Test Cases", "");
					str = str.replaceAll("/*$", "");
					// After the trailing slashes are removed, a leading slash is added so every
					// kept path is absolute, such as "/Login".
					if (!str.startsWith("/") && str.length() > 0) {
						str = "/" + str;
					}
					if (str.length() > 0)
						newList.add(str);
				}
			}
		}
		return newList;
	}
}
