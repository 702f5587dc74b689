/*
 * Drives the import wizard through the Non-standard file type against a JiraStandIn server and
 * checks what reaches it. Each test starts JavaFX and a new JiraStandIn, writes a workbook into
 * the temp directory, and walks the panes through ImportWizard. It then reads the server's JSON
 * state. stop turns isRemembered back off and stops the server. The first test also reopens the
 * wizard on the same file to read the mapping it offers. The last test uses the standard layout,
 * whose extra columns are auto-mapped.
 */
package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvovia.importExportUtility.FxTestSupport;
import com.ixvovia.importExportUtility.JobFixture;
import com.ixvovia.importExportUtility.model.IssueFieldSetting;
import com.ixvovia.importExportUtility.utils.Preference;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JiraStandIn;

/** Non-standard sheets and custom columns, mapped to the stand-in's fields on the Field Mapping pane. */
class ImportMappingTest {

	/**
	 * Final text of the progress dialog after a successful import; ImportReuseTest compares
	 * against it as well.
	 */
	static final String SUCCESS = "Import process completed successfully. For more information, please check logs.";

	@TempDir
	Path dir;
	JiraStandIn standIn;

	@BeforeEach
	void login() throws Exception {
		FxTestSupport.startFx();
		standIn = JobFixture.startStandIn();
	}

	@AfterEach
	void stop() throws Exception {
		Preference.getInstance().putPref("isRemembered", "false");
		JobFixture.stop(standIn);
	}

	@Test
	void importsAMappedSheetWithItsLinksAndOffersTheMappingAgain() throws Exception {
		// Starts with no CustomField preference and with isRemembered on; the stop method sets
		// isRemembered back to false, so later tests do not inherit it.
		Preference.getInstance().removePref("CustomField");
		Preference.getInstance().putPref("isRemembered", "true");
		// the last two rows: a summary over the length limit only until its Windows line breaks become
		// single spaces, and a row whose type is a true/false cell, not text (it is skipped)
		Path file = ImportWizard.sheet(dir.resolve("cases.xlsx"), "Cases",
				"Key|Issue Type|Summary|Description|SubLevel|Step Data|Expected Result|Folder Path|Notes|Affects Version/s",
				"S1|Story|Login story|As a user I can log in", "TS1|Test Scenario|Login scenario",
				"TC1|Test Case|Valid login|Checks a valid login|*|||/Login/Smoke|Smoke note|3.0",
				"SU1|Test Step|Open the login page|||url=/login|Login page is shown",
				"SU2|Test Step|Submit valid credentials|||user=alice|Dashboard is shown", "",
				"B1|Bug|Login" + "\r\n".repeat(125) + "fails", "X1||Orphan");
		// B9 is the Issue Type cell of the ninth row, X1, now a boolean rather than text; the
		// issue list below has no X1. The Bug summary is 260 characters raw and 135 once each CR
		// LF pair becomes one space, which is the form asserted below.
		JobFixture.setCell(file, "Cases", "B9", true);
		Parent root = ImportWizard.choose(file, "Cases");
		ImportWizard.next(root, "#fieldMapping");
		// fire only queues the press with runLater, so map polls until the table's combo cells
		// exist before choosing Test Data and Test Notes by hand.
		ImportWizard.fire(root, "#autoMap");
		ImportWizard.map(root, "Step Data", "Test Data");
		ImportWizard.map(root, "Notes", "Test Notes");
		ImportWizard.fire(root, "#beingStart");
		ImportWizard.next(root, "#reuseIssues");
		// Null for all four actions leaves story, scenario, case and run on Create New.
		assertEquals(SUCCESS, ImportWizard.importWith(root, null, null, null, null));

		JsonNode state = standIn.state();
		List<String> issues = new ArrayList<>();
		// path yields a missing node whose text is empty, so issues without customfield_10100 end
		// in a trailing space. Only the Test Case carries the Notes value there.
		state.get("issues").forEach(i -> issues.add(i.get("fields").get("issuetype").get("name").asText() + " "
				+ i.get("fields").get("summary").asText() + " " + i.get("fields").path("customfield_10100").asText()));
		assertEquals(List.of("Story Login story ", "Test Scenario Login scenario ", "Test Case Valid login Smoke note",
				"Bug Login" + " ".repeat(125) + "fails "), issues);
		// The Affects Version/s cell lands in the versions field of the case.
		assertEquals("3.0", state.get("issues").get(ImportWizard.id(state, "Valid login")).get("fields").get("versions").get(0).get("name").asText());
		// The Story-to-Case link names the Scenario as its third part; the other two links have no
		// parent scenario and print null.
		assertEquals(List.of("Login story > Login scenario / null", "Login scenario > Valid login / null",
				"Login story > Valid login / Login scenario"), ImportWizard.links(state));
		assertEquals(List.of("Open the login page", "Submit valid credentials"),
				ImportWizard.steps(state, ImportWizard.id(state, "Valid login")));
		// The Step Data column, mapped to Test Data, fills the first step unit's testData.
		assertEquals("url=/login", state.get("stepUnits").get(0).get("testData").asText());

		// the next import of the same headers offers the saved mapping, hand-made rows included
		Parent again = ImportWizard.choose(file, "Cases");
		ImportWizard.next(again, "#fieldMapping");
		// Reads the mapping table on the FX thread as column=field pairs, in table order.
		List<String> mapping = onFx(() -> {
			List<String> rows = new ArrayList<>();
			for (Object row : ((TableView<?>) again.lookup("#fieldMapTable")).getItems()) {
				rows.add(((IssueFieldSetting) row).getColumnValue() + "=" + ((IssueFieldSetting) row).getIssueField());
			}
			return rows;
		});
		assertEquals(List.of("Key=Key", "Issue Type=Issue Type", "Summary=Summary", "Description=Description",
				"SubLevel=SubLevel", "Step Data=Test Data", "Expected Result=Expected Result", "Folder Path=Folder Path",
				"Notes=Test Notes", "Affects Version/s=Affects Version/s"), mapping);
	}

	@Test
	void duplicateHeadersAndAnUnmappedSummaryAreRefused() throws Exception {
		// Key appears twice in the header row, and the refusal comes on the file pane's Next,
		// before any mapping pane opens.
		Path duplicate = ImportWizard.sheet(dir.resolve("duplicate.xlsx"), "Cases", "Key|Issue Type|Key", "1|Story|2");
		Parent root = ImportWizard.choose(duplicate, "Cases");
		ImportWizard.fire(root, "#btnimport");
		assertEquals("Invalid File\n\nSheet Contains Duplicate Headers", FxTestSupport.answerAlert(20, null));

		// With Title instead of Summary, auto-map leaves Summary unmapped, so starting the import
		// raises the mandatory-field alert. The last check shows that no issue was created.
		Path title = ImportWizard.sheet(dir.resolve("title.xlsx"), "Cases", "Key|Issue Type|Title", "S1|Story|Login story");
		root = ImportWizard.choose(title, "Cases");
		ImportWizard.next(root, "#fieldMapping");
		ImportWizard.fire(root, "#autoMap");
		ImportWizard.fire(root, "#beingStart");
		assertEquals("Field Mapping Error\nIssue Type and Summary field are mandatory", FxTestSupport.answerAlert(20, null));
		assertFalse(standIn.state().get("issues").elements().hasNext());
	}

	@Test
	void customColumnsOfEachKindReachTheIssue() throws Exception {
		String[] authoring = JobFixture.exampleAuthoring();
		// Index 2 is the Valid login case row, which the assertions read back. Its eight new cells
		// line up with the eight extra header names passed to writeWorkbook.
		authoring[2] += "|Note text|5|Major|tester|smoke, login|Staging, Production|4.0|Sprint 1";
		Path file = JobFixture.writeWorkbook(dir.resolve("custom.xlsx"), authoring, JobFixture.exampleExecution(),
				JobFixture.exampleStatus(), "Test Notes", "Story Points", "Severity", "Reviewer", "Tags", "Environments",
				"Affects Version/s", "Sprint");
		// A null sheet selects the standard file type.
		Parent root = ImportWizard.choose(file, null);
		ImportWizard.next(root, "#fieldMapping");
		ImportWizard.fire(root, "#autoMap");
		ImportWizard.fire(root, "#beingStart");
		ImportWizard.next(root, "#reuseIssues");
		assertEquals(SUCCESS, ImportWizard.importWith(root, null, null, null, null));

		JsonNode state = standIn.state();
		JsonNode fields = state.get("issues").get(ImportWizard.id(state, "Valid login")).get("fields");
		// Each kind arrives in its own shape: text as is, 5 as the number 5.0, a single choice as
		// a value object, a user as a name object, comma-separated tags as a string array, a
		// multiple choice as an array of value objects, and Sprint 1 as 1.
		assertEquals("Note text", fields.get("customfield_10100").asText());
		assertEquals(5.0, fields.get("customfield_10101").asDouble());
		assertEquals("{\"value\":\"Major\"}", fields.get("customfield_10102").toString());
		assertEquals("{\"name\":\"tester\"}", fields.get("customfield_10103").toString());
		assertEquals("[\"smoke\",\"login\"]", fields.get("customfield_10104").toString());
		assertEquals("[{\"value\":\"Staging\"},{\"value\":\"Production\"}]", fields.get("customfield_10105").toString());
		assertEquals("4.0", fields.get("versions").get(0).get("name").asText());
		assertEquals(1, fields.get("customfield_10108").asInt());
	}
}
