package com.ixvovia.importExportUtility.cliController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JiraStandIn;

/** The command-line export run as a user runs it, against the stand-in holding the example workbook. */
class CliExportTest {
	static final String PID = "10000", EMAIL = "tester@example.com", TOKEN = "tester-token";
	static final ObjectMapper M = new ObjectMapper();
	static JiraStandIn standIn;
	static String s, ts, tc, tr, su1, su2;
	@TempDir
	File dir;

	/** The example workbook of workbooks.md, sent to the endpoints the import services call (cloud). */
	@BeforeAll
	static void importExample() throws Exception {
		standIn = JiraStandIn.start(0);
		Url.setConnectServerPath(standIn.connectServerPath());
		Url.setSourceHost(standIn.baseUrl());
		Url.setCloud(true);
		// Setup calls send this basic auth header built from the email and token; runCli clears it
		// again before each export.
		RequestCreator.setBasicAuthToken("Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + TOKEN).getBytes()));
		RequestCreator.apiKey = "import-key";
		String f = "{\"fields\":{\"project\":{\"key\":\"DEMO\"},\"issuetype\":{\"name\":\"%s\"},\"summary\":\"%s\",\"description\":\"%s\"}}";
		JsonNode is = post(Url.getJiraRequestUriOnly(Url.JIRA_BULK_ISSUE, null, null), "{\"issueUpdates\":["
				+ String.format(f, "Story", "Login story", "As a user I can log in") + ","
				+ String.format(f, "Test Scenario", "Login scenario", "") + ","
				+ String.format(f, "Test Case", "Valid login", "Checks a valid login") + ","
				+ String.format(f, "Test Run", "Login run 1", "") + "]}").get("issues");
		s = is.get(0).get("id").asText(); ts = is.get(1).get("id").asText();
		tc = is.get(2).get("id").asText(); tr = is.get(3).get("id").asText();
		// The case is linked both to its scenario and to the story, the second link naming the
		// scenario as parentScenarioId.
		post(q(Url.QSC_ASSOCIATE_TS_STORY, PID), "[{\"parentId\":\"" + s + "\",\"childId\":\"" + ts + "\"}]");
		post(q(Url.QSC_ASSOCIATE_AS_TS, null), "[{\"parentId\":\"" + ts + "\",\"childId\":\"" + tc + "\"}]");
		post(q(Url.QSC_ASSOCIATE_TS_STORY, PID), "[{\"parentId\":\"" + s + "\",\"childId\":\"" + tc + "\",\"parentScenarioId\":\"" + ts + "\"}]");
		// Both step units belong to the test case through actionStepId; the tests use the
		// stepUnitId values read from the response, not the ids sent.
		String step = "{\"id\":\"%s\",\"actionStepId\":" + tc + ",\"userKey\":\"tester\",\"stepDetails\":\"%s\",\"testData\":\"%s\",\"expectedResult\":\"%s\"}";
		JsonNode units = post(q(Url.QSC_BULK_STEP_UNIT, null), "[" + String.format(step, "SU1", "Open the login page", "url=/login", "Login page is shown")
				+ "," + String.format(step, "SU2", "Submit valid credentials", "user=alice", "Dashboard is shown") + "]").get("result");
		su1 = units.get(0).get("stepUnitId").asText(); su2 = units.get(1).get("stepUnitId").asText();
		post(q(Url.QSC_SYNC_FOLDER_ISSUE, PID), "[{\"issueId\":\"" + tc + "\",\"folderPath\":[\"/Login/Smoke\"]}]");
		post(q(Url.QSC_ADD_PLATFORM, null), "{\"projectId\":\"" + PID + "\",\"platformType\":\"Chrome\",\"priority\":1}");
		post(q(Url.QSC_ADD_BULK_RUN_PLATFORM, null), "{\"projectId\":\"" + PID + "\",\"platforms\":[{\"testRunIssueId\":\"" + tr + "\",\"platform\":\"Chrome\"}]}");
		// Each execution names the chain from run to case; the first has no step unit and so is
		// the case-level result, while the other two carry one step unit each.
		String ex = "{\"testRunId\":\"" + tr + "\",\"storyId\":\"" + s + "\",\"testScenarioId\":\"" + ts + "\",\"actionStepId\":\"" + tc + "\"%s}";
		post(q(Url.QSC_BULK_EXECUTION, null), "{\"projectId\":\"" + PID + "\",\"executions\":[" + String.format(ex, ",\"result\":\"Fail\"")
				+ "," + String.format(ex, ",\"stepUnitId\":\"" + su1 + "\",\"result\":\"Pass\"")
				+ "," + String.format(ex, ",\"stepUnitId\":\"" + su2 + "\",\"result\":\"Fail\",\"comments\":\"Dashboard not shown\"") + "]}");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void exportsTheProjectHierarchyAndExecutions() throws Exception {
		File out = new File(dir, "export.xlsx");
		String printed = runCli(out.getPath(), "DEMO");
		// Login is expected to fail, yet the workbook below is still written, because Main goes on
		// to the export after a failed login.
		assertTrue(printed.contains("unable to login"), printed);
		String k = key(s), kts = key(ts), ktc = key(tc), ktr = key(tr);
		try (Workbook wb = WorkbookFactory.create(out)) {
			// Sixteen columns reach the test case row's last cell, which holds its folder path.
			List<String> authoring = rows(wb.getSheetAt(0), 16);
			assertEquals(7, authoring.size(), authoring.toString()); // the header and six issue rows
			// The five hierarchy rows must appear consecutively in this order, each step right
			// under its case; the run row may be anywhere.
			assertTrue(Collections.indexOfSubList(authoring, List.of(
					row(16, k, "Story", "Login story", "As a user I can log in", "Medium"),
					row(16, kts, "Test Scenario", "Login scenario", "", "Medium"),
					row(16, ktc, "Test Case", "Valid login", "Checks a valid login", "Medium", "", "", "", "", "", "", "", "", "*", "", "/Login/Smoke"),
					row(16, su1, "Test Step", "Open the login page", "", "", "", "", "", "url=/login", "Login page is shown"),
					row(16, su2, "Test Step", "Submit valid credentials", "", "", "", "", "", "user=alice", "Dashboard is shown"))) >= 0,
					authoring.toString());
			assertTrue(authoring.contains(row(16, ktr, "Test Run", "Login run 1", "", "Medium", "", "", "", "", "", "Chrome")), authoring.toString());
			// The sublist skips the header; the case-level execution has an empty step unit
			// column.
			assertEquals(List.of(row(7, ktr, k, kts, ktc, "", "Fail"), row(7, ktr, k, kts, ktc, su1, "Pass"),
					row(7, ktr, k, kts, ktc, su2, "Fail", "Dashboard not shown")), rows(wb.getSheetAt(1), 7).subList(1, 4));
		}
	}

	@Test
	void jqlMatchingNothingWritesNoWorkbook() throws Exception {
		File out = new File(dir, "none.xlsx");
		// Main turns these words into the JQL "project = DEMO  and (summary ~ nothingmatches)",
		// and a total of 0 ends the run before ExportToExcel is created, so no file appears.
		String printed = runCli(out.getPath(), "DEMO", "summary", "~", "nothingmatches");
		assertTrue(printed.contains("No data exist for given jql"), printed);
		assertFalse(out.exists());
	}

	/** Runs Main.main as a fresh process would start it: the statics it keeps are reset first. */
	static String runCli(String... rest) {
		// Main appends to its static jql, so without this reset a second run would start from the
		// previous run's JQL.
		Main.jql = "";
		Main.projectKey = null;
		RequestCreator.apiKey = null;
		RequestCreator.basicAuthToken = null;
		IssueMapping.refreshInstance();
		// Four fixed arguments come first (email, token, API key, base URL), then the destination
		// path, project key and any JQL words from rest; with rest of two items, args has length
		// 6.
		String[] args = new String[3 + rest.length + 1];
		args[0] = EMAIL; args[1] = TOKEN; args[2] = "cli-key"; args[3] = standIn.baseUrl();
		System.arraycopy(rest, 0, args, 4, rest.length);
		PrintStream was = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Main reports only through System.out, so the tests inspect the captured text; the
		// finally restores the stream even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(was);
		}
		return buf.toString();
	}

	static JsonNode post(URI uri, String body) throws Exception {
		Response r = new RequestCreator().sendPOST(uri, body);
		// A failed setup call stops the class here with the endpoint and the error message.
		assertTrue(r.getIsSuccess(), uri + " " + r.getErrorMessage());
		return M.readTree(r.getResponse());
	}

	static URI q(String op, String projectId) {
		HashMap<String, String> p = new HashMap<>();
		if (projectId != null) p.put("projectId", projectId);
		return Url.getQTMRequestUri(op, null, p);
	}

	static String key(String id) {
		return standIn.issue(id).get("key").asText();
	}

	/** The sheet's non-empty rows, their first n cells joined by "|". */
	static List<String> rows(Sheet sheet, int n) {
		DataFormatter f = new DataFormatter();
		List<String> rows = new ArrayList<>();
		for (Row r : sheet) {
			String[] cells = new String[n];
			for (int c = 0; c < n; c++) cells[c] = f.formatCellValue(r.getCell(c));
			// DataFormatter gives an empty string for a missing cell, so rows whose first n cells
			// are all blank are dropped.
			if (!String.join("", cells).isEmpty()) rows.add(String.join("|", cells));
		}
		return rows;
	}

	static String row(int n, String... cells) {
		// copyOf pads with nulls up to n and setAll turns them into empty strings, so row(7, ktr,
		// k, kts, ktc, "", "Fail") gives seven fields, matching the format rows produces.
		String[] all = Arrays.copyOf(cells, n);
		Arrays.setAll(all, i -> all[i] == null ? "" : all[i]);
		return String.join("|", all);
	}
}
