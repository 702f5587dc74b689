/*
 * Drives the export screen end to end on the headless FX toolkit against a JiraStandIn server that
 * is started, with a login, before each test and stopped after it. Each test fills the screen
 * through openExport, fires its button on the FX thread, then polls from the test thread until the
 * progress dialog or an alert shows a result. The first test imports the example workbook through
 * ImportWizard, then reads the written file back with rows and compares it sheet by sheet using
 * the keys and ids the server assigned.
 */
package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static com.ixvovia.importExportUtility.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvovia.importExportUtility.FxTestSupport;
import com.ixvovia.importExportUtility.JobFixture;
import com.ixvovia.importExportUtility.model.StageBean;
import com.ixvovia.importExportUtility.stages.ExportProcessDialogStage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JiraStandIn;

class ExportTest {

	@TempDir
	Path dir;
	/**
	 * Its state() JSON is the only source of the issue keys and step ids the server assigned,
	 * which the expected export rows need.
	 */
	JiraStandIn standIn;

	@BeforeEach
	void login() throws Exception {
		// startFx is guarded by a flag, so calling it before every test starts the toolkit only
		// once per JVM.
		FxTestSupport.startFx();
		standIn = JobFixture.startStandIn();
	}

	@AfterEach
	void stop() throws Exception {
		JobFixture.stop(standIn);
	}

	@Test
	void exportsTheImportedExampleToTheThreeSheets() throws Exception {
		// the example workbook, with one execution in the custom status its STATUS MAPPING names
		String[] executions = JobFixture.exampleExecution();
		// executions[1] is "TR1|S1|TS1|TC1|SU1|Pass", so the SU1 step result becomes Needs Review,
		// the one status that STATUS MAPPING defines. exampleExecution builds a new array on each
		// call, so this edit stays local.
		executions[1] = executions[1].replace("Pass", "Needs Review");
		Parent wizard = ImportWizard.choose(JobFixture.writeWorkbook(dir.resolve("example.xlsx"),
				JobFixture.exampleAuthoring(), executions, JobFixture.exampleStatus()), null);
		ImportWizard.next(wizard, "#reuseIssues");
		ImportWizard.importWith(wizard, null, null, null, null);
		// a destination whose folder is moved away before the issues arrive ends with errors
		Path folder = Files.createDirectory(dir.resolve("folder"));
		Parent first = openExport("DEMO", "", folder.resolve("gone.xlsx").toFile());
		Parent failed = onFx(() -> {
			((Button) first.lookup("#exportBtn")).fire();
			Files.move(folder, dir.resolve("moved"));
			// The dialog is found by type among the open windows; fire and the move share one FX
			// task, so nothing else runs on the FX thread between them.
			return Window.getWindows().stream().filter(w -> w instanceof ExportProcessDialogStage).findFirst().get().getScene().getRoot();
		});
		// waitFor evaluates the condition on the FX thread every 100 ms for up to 60 seconds.
		waitFor("the end of the export", 60, () -> failed.lookup("#resultLabel").isVisible());
		assertEquals("Export process completed with errors. For more information, please check logs.",
				onFx(() -> ((Label) failed.lookup("#resultLabel")).getText()));
		onFx(() -> {
			// Hiding this dialog matters: the second export also finds its dialog with findFirst
			// by type, which could otherwise return this one.
			failed.getScene().getWindow().hide();
			return null;
		});

		File out = dir.resolve("export.xlsx").toFile();
		Parent root = openExport("DEMO", "", out);
		onFx(() -> {
			((Button) root.lookup("#exportBtn")).fire();
			return null;
		});
		Parent dialog = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ExportProcessDialogStage)
				.findFirst().get().getScene().getRoot());
		waitFor("the end of the export", 60, () -> dialog.lookup("#resultLabel").isVisible());
		assertEquals("Export process completed successfully.", onFx(() -> ((Label) dialog.lookup("#resultLabel")).getText()));
		assertEquals("1 test run executions exported",
				onFx(() -> ((Label) dialog.lookup("#associationReportLabel")).getText()));

		// Maps each summary or step text to its server-assigned key or id, so the expected rows
		// need no fixed keys.
		Map<String, String> ids = new HashMap<>();
		for (JsonNode issue : standIn.state().get("issues")) {
			ids.put(issue.get("fields").get("summary").asText(), issue.get("key").asText());
		}
		for (JsonNode step : standIn.state().get("stepUnits")) {
			ids.put(step.get("stepDetails").asText(), step.get("id").asText());
		}
		String s = ids.get("Login story"), ts = ids.get("Login scenario"), tc = ids.get("Valid login"),
				tr = ids.get("Login run 1"), su1 = ids.get("Open the login page"), su2 = ids.get("Submit valid credentials");
		try (Workbook workbook = WorkbookFactory.create(out)) {
			// 16, 15 and 3 are the header lengths of the three sheets, so extra columns beyond
			// them are ignored.
			List<String> authoring = rows(workbook.getSheet("TEST AUTHORING"), 16);
			assertEquals(String.join("|", JobFixture.AUTHORING_HEADER), authoring.get(0));
			// Nine rows are the header, a blank row, the five hierarchy rows, a blank row and the
			// run row. The index must be above 0 because index 0 always holds the header.
			assertEquals(9, authoring.size(), authoring.toString());
			assertTrue(Collections.indexOfSubList(authoring, List.of("",
					s + "|Story|Login story|As a user I can log in|Medium",
					ts + "|Test Scenario|Login scenario||Medium",
					tc + "|Test Case|Valid login|Checks a valid login|Medium|||||||||*||/Login/Smoke",
					su1 + "|Test Step|Open the login page||||||url=/login|Login page is shown",
					su2 + "|Test Step|Submit valid credentials||||||user=alice|Dashboard is shown")) > 0, authoring.toString());
			assertTrue(Collections.indexOfSubList(authoring, List.of("", tr + "|Test Run|Login run 1||Medium||||||Chrome")) > 0,
					authoring.toString());
			// The trailing "|" leaves the step-id column open, so the test-case row becomes
			// "...TC1||Fail" and the step rows put SU1 or SU2 in column E.
			String run = tr + "|" + s + "|" + ts + "|" + tc + "|";
			assertEquals(List.of(String.join("|", JobFixture.EXECUTION_HEADER), run + "|Fail", run + su1 + "|Needs Review",
					run + su2 + "|Fail|Dashboard not shown"), rows(workbook.getSheet("TEST EXECUTION"), 15));
			assertEquals(List.of(String.join("|", JobFixture.STATUS_HEADER), "Needs Review|#FFA500|#000000"),
					rows(workbook.getSheet("STATUS MAPPING"), 3));
		}

		onFx(() -> {
			((Button) dialog.lookup("#okBtn")).fire();
			return null;
		});
		// OK on the finished dialog must bring back the selection screen, detected by #importBtn
		// on the main stage.
		waitFor("the selection screen", 10, () -> StageBean.getStage().getScene().getRoot().lookup("#importBtn") != null);
	}

	@Test
	void anInvalidJqlShowsTheServersMessage() throws Exception {
		File out = dir.resolve("export.xlsx").toFile();
		Parent root = openExport("DEMO", "foo = bar", out);
		// Fired with runLater rather than onFx, so the test thread does not wait on the button
		// handler and goes straight on to answerAlert, which presses the alert's first button.
		Platform.runLater(() -> ((Button) root.lookup("#exportBtn")).fire());
		assertEquals("Invalid JQL\n[\"Field 'foo' does not exist or you do not have permission to view it.\"]",
				FxTestSupport.answerAlert(20, null));
		// The rejected query must leave no file behind.
		assertFalse(out.exists());
	}

	/** Opens the export screen, picks the project, types the JQL and browses to the file. */
	private Parent openExport(String projectKey, String jql, File file) throws Exception {
		return onFx(() -> {
			JobFixture.openExport();
			Parent root = StageBean.getStage().getScene().getRoot();
			// Items are matched by a "(DEMO)" substring of their toString; get() throws when no
			// item matches.
			select((ComboBox<?>) root.lookup("#projectChoiceBox"), "(" + projectKey + ")");
			((TextField) root.lookup("#jqlTextField")).setText(jql);
			// The browse button runs inside choosing, so the FileChooser it creates returns file
			// without a native dialog.
			JobFixture.choosing(file, () -> ((Button) root.lookup("#browzeBtn")).fire());
			return root;
		});
	}

	private static void select(ComboBox<?> combo, String text) {
		combo.getSelectionModel().select(combo.getItems().indexOf(
				combo.getItems().stream().filter(item -> item.toString().contains(text)).findFirst().get()));
	}

	/** Every row of the sheet up to its last, its first n cells joined by "|", trailing empty cells left off. */
	private static List<String> rows(Sheet sheet, int n) {
		DataFormatter formatter = new DataFormatter();
		List<String> rows = new ArrayList<>();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			List<String> cells = new ArrayList<>();
			for (int c = 0; c < n; c++) {
				// A missing row gives n empty cells, which the strip below reduces to "", so blank
				// rows compare as "".
				cells.add(row == null ? "" : formatter.formatCellValue(row.getCell(c)));
			}
			// Only trailing separators are removed, so empty cells in the middle keep their
			// places; a step row ends at its Expected Result.
			rows.add(String.join("|", cells).replaceAll("\\|+$", ""));
		}
		return rows;
	}
}
