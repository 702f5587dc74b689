/*
 * Runs a standard workbook import end to end against a JiraStandIn server, and checks that a bad
 * header stops the import before anything is written. The first test extends the example workbook
 * and walks the wizard with direct FX calls. It then reads the server's JSON state for issues,
 * automation ids, links, step units, run platforms and executions. Finally it presses OK to get
 * back to the selection screen. The second test compares the request log before and after opening
 * the file. names turns a JSON list of named items into printable text.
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
import com.ixvovia.importExportUtility.stages.ImportProcessDialogStage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JiraStandIn;

class ImportTest {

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
		JobFixture.stop(standIn);
	}

	@Test
	void importsAStandardWorkbookIntoTheProject() throws Exception {
		String[] example = JobFixture.exampleAuthoring();
		// Two extra slots, for the blank separator row and the Bug row.
		String[] authoring = Arrays.copyOf(example, example.length + 2);
		// Row 0 is the story; these cells come back as its priority, fix versions and components.
		authoring[0] += "|High|1.0, 2.0|UI, Reports";
		// a custom column mapped to Affects Version/s is read from column Q
		authoring[2] += "|3.0";
		// over the length limit only until its Windows line breaks become single spaces
		authoring[example.length] = "";
		// 260 characters raw, 135 once each CR LF pair is a single space, as asserted below.
		authoring[example.length + 1] = "B1|Bug|Login" + "\r\n".repeat(125) + "fails";
		Path file = JobFixture.writeWorkbook(dir.resolve("example.xlsx"), authoring, JobFixture.exampleExecution(),
				JobFixture.exampleStatus(), "Affects Version/s");
		// the test case has only its second automation id: the first is a true/false cell, not text
		JobFixture.setCell(file, "TEST AUTHORING", "L4", true);
		JobFixture.setCell(file, "TEST AUTHORING", "M4", "login-auto-2");
		Parent root = ImportWizard.choose(file, null);
		ImportWizard.next(root, "#fieldMapping");
		// Both presses run in one FX call instead of through ImportWizard.fire's runLater, since
		// no alert is expected here.
		onFx(() -> {
			((Hyperlink) root.lookup("#autoMap")).fire();
			((Button) root.lookup("#beingStart")).fire();
			return null;
		});
		waitFor("the reuse pane", 20, () -> ((TitledPane) root.lookup("#reuseIssues")).isExpanded());
		onFx(() -> {
			((Button) root.lookup("#reuseButton")).fire();
			return null;
		});
		// The progress dialog is a window of its own, found by its stage class.
		Parent dialog = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ImportProcessDialogStage)
				.findFirst().get().getScene().getRoot());
		waitFor("the end of the import", 60, () -> dialog.lookup("#lblMessage").isVisible());
		assertEquals("Import process completed successfully. For more information, please check logs.",
				onFx(() -> ((Label) dialog.lookup("#lblMessage")).getText()));

		JsonNode state = standIn.state();
		Map<String, String> summaries = new HashMap<>();
		List<String> issues = new ArrayList<>();
		// Maps issue id to summary so that the ids in steps and executions can print as summaries.
		for (JsonNode issue : state.get("issues")) {
			JsonNode fields = issue.get("fields");
			summaries.put(issue.get("id").asText(), fields.get("summary").asText());
			issues.add(fields.get("issuetype").get("name").asText() + " " + fields.get("summary").asText() + " "
					+ fields.get("priority").get("name").asText() + " " + names(fields.get("fixVersions"))
					+ names(fields.get("components")) + names(fields.get("versions")));
		}
		// Issues without a priority cell come back as Medium, and empty lists print as [].
		assertEquals(List.of("Story Login story High [1.0, 2.0][UI, Reports][]",
				"Test Scenario Login scenario Medium [][][]", "Test Case Valid login Medium [][][3.0]",
				"Test Run Login run 1 Medium [][][]", "Bug Login" + " ".repeat(125) + "fails Medium [][][]"), issues);
		assertEquals("login-auto-2", state.get("automation").get(ImportWizard.id(state, "Valid login")).get("automationId2").asText());
		assertEquals(List.of("Login story > Login scenario / null", "Login scenario > Valid login / null",
				"Login story > Valid login / Login scenario"), ImportWizard.links(state));
		Map<String, String> steps = new HashMap<>();
		// Every step unit must belong to Valid login. The TreeSet sorts the values, so the check
		// does not depend on the order of ids.
		for (JsonNode step : state.get("stepUnits")) {
			assertEquals("Valid login", summaries.get(step.get("actionStepId").asText()));
			steps.put(step.get("id").asText(), step.get("stepDetails").asText() + " | " + step.get("testData").asText()
					+ " | " + step.get("expectedResult").asText());
		}
		assertEquals(List.of("Open the login page | url=/login | Login page is shown",
				"Submit valid credentials | user=alice | Dashboard is shown"), new ArrayList<>(new TreeSet<>(steps.values())));
		JsonNode runPlatforms = state.get("runPlatforms");
		String run = runPlatforms.fieldNames().next();
		// Exactly one run has a platform: Login run 1 on Chrome.
		assertEquals("Login run 1 Chrome 1", summaries.get(run) + " " + runPlatforms.get(run).asText() + " " + runPlatforms.size());
		List<String> executions = new ArrayList<>();
		for (JsonNode execution : state.get("executions")) {
			executions.add(summaries.get(execution.get("testRunId").asText()) + " " + summaries.get(execution.get("storyId").asText())
					+ " " + summaries.get(execution.get("testScenarioId").asText()) + " " + summaries.get(execution.get("actionStepId").asText())
					+ " " + steps.get(execution.path("stepUnitId").asText()) + " " + execution.get("result").asText());
		}
		assertEquals(List.of("Login run 1 Login story Login scenario Valid login null Fail",
				"Login run 1 Login story Login scenario Valid login Open the login page | url=/login | Login page is shown Pass",
				"Login run 1 Login story Login scenario Valid login Submit valid credentials | user=alice | Dashboard is shown Fail"),
				executions);

		// OK closes the dialog, and the main stage returns to the selection screen that holds
		// #importBtn.
		onFx(() -> {
			((Button) dialog.lookup("#okButtonProcess")).fire();
			return null;
		});
		waitFor("the selection screen", 10, () -> StageBean.getStage().getScene().getRoot().lookup("#importBtn") != null);
	}

	@Test
	void aWrongHeaderIsRejectedBeforeAnythingIsSent() throws Exception {
		Path file = JobFixture.writeExampleWorkbook(dir);
		// B1 is the Issue Type header; renaming it to Type fails validation.
		JobFixture.setCell(file, "TEST AUTHORING", "B1", "Type");
		// Request count before opening, so only the requests made for this file are checked.
		int before = standIn.requests().size();
		Parent root = ImportWizard.open(file, null);
		assertEquals("Required Supported File.\nPlease Check List of Required Detail.", FxTestSupport.answerAlert(20, null));
		onFx(() -> {
			assertTrue(root.lookup("#errorArea").isVisible());
			// The error area names the bad header with its cell, and the file label keeps its
			// initial text.
			assertTrue(((TextArea) root.lookup("#errorArea")).getText().contains("Type at (B1)"));
			assertEquals("File To Import", ((Label) root.lookup("#lblFileStatus")).getText());
			return null;
		});
		// only reads (the priorities the screen fetches) reached the stand-in
		List<String> requests = standIn.requests();
		assertTrue(requests.subList(before, requests.size()).stream().allMatch(r -> r.startsWith("GET ")), requests.toString());
		assertFalse(standIn.state().get("issues").elements().hasNext());
	}

	/**
	 * Collects each item's name into a list string, so two versions print as [1.0, 2.0] and an
	 * empty array prints as [].
	 */
	private static String names(JsonNode list) {
		List<String> names = new ArrayList<>();
		list.forEach(item -> names.add(item.get("name").asText()));
		return names.toString();
	}
}
