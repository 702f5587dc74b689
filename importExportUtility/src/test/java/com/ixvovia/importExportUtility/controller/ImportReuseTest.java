/*
 * Checks that a second import can reuse the issues created by a first one. Before each test the
 * example workbook is imported with every action on Create New, and the JiraStandIn state is kept
 * in first. key maps a summary to the Jira key it received. reimport writes edited authoring rows
 * with those keys in column A and imports them with one action for story, scenario and case. The
 * tests then compare the server's issues, links and step units with the expected outcome.
 */
package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static com.ixvovia.importExportUtility.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvovia.importExportUtility.FxTestSupport;
import com.ixvovia.importExportUtility.JobFixture;
import com.ixvovia.importExportUtility.stages.ImportProcessDialogStage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.JiraStandIn;

/**
 * The example workbook imported, then edited so that column A holds the Jira keys, and imported
 * again into the same issues.
 */
class ImportReuseTest {

	/**
	 * Option texts of the reuse pane's action combos; they are selected by their text.
	 */
	static final String ADD = "Add to existing";
	static final String REPLACE = "Replace all with";

	@TempDir
	Path dir;
	JiraStandIn standIn;
	/**
	 * Server state right after the first import. key reads keys from it, and the last test expects
	 * the issues to be unchanged from it.
	 */
	JsonNode first;

	@BeforeEach
	void importTheExample() throws Exception {
		FxTestSupport.startFx();
		standIn = JobFixture.startStandIn();
		Parent root = ImportWizard.choose(JobFixture.writeExampleWorkbook(dir), null);
		ImportWizard.next(root, "#reuseIssues");
		assertEquals(ImportMappingTest.SUCCESS, ImportWizard.importWith(root, null, null, null, null));
		first = standIn.state();
	}

	@AfterEach
	void stop() throws Exception {
		JobFixture.stop(standIn);
	}

	@Test
	void addToExistingUpdatesTheIssuesAndAddsTheNewCase() throws Exception {
		// The three known keys point at existing issues. TC2 has no Jira key, so Invalid login is
		// created, and SU3 and SU4 become step units of their cases.
		reimport(ADD, new String[] { key("Login story") + "|Story|Login story|As a user I can log in",
				key("Login scenario") + "|Test Scenario|Login scenario, édité",
				key("Valid login") + "|Test Case|Valid login|Checks a valid login||||||||||*",
				"SU3|Test Step|Log out||||||none|Login page is shown",
				"TC2|Test Case|Invalid login|Checks a wrong password||||||||||*",
				"SU4|Test Step|Submit a wrong password||||||user=bob|An error is shown" });

		JsonNode state = standIn.state();
		List<String> issues = new ArrayList<>();
		// The reused issues keep their keys and take the edited summary. Login run 1 remains from
		// the first import, and Invalid login, as DEMO-5, is the only new issue.
		state.get("issues").forEach(i -> issues.add(i.get("key").asText() + " " + i.get("fields").get("summary").asText()));
		assertEquals(List.of(key("Login story") + " Login story", key("Login scenario") + " Login scenario, édité",
				key("Valid login") + " Valid login", key("Login run 1") + " Login run 1", "DEMO-5 Invalid login"), issues);
		List<String> links = ImportWizard.links(state);
		// Links are resolved to summaries by issue id, so the old scenario link now prints the
		// edited summary.
		assertTrue(links.contains("Login scenario, édité > Invalid login / null"), links.toString());
		assertTrue(links.contains("Login story > Invalid login / Login scenario, édité"), links.toString());
		assertTrue(links.contains("Login scenario, édité > Valid login / null"), links.toString());
		assertEquals(List.of("Submit a wrong password"), ImportWizard.steps(state, ImportWizard.id(state, "Invalid login")));
		// Add keeps the earlier steps of Valid login and appends Log out, hence contains rather
		// than equals.
		assertTrue(ImportWizard.steps(state, ImportWizard.id(state, "Valid login")).contains("Log out"));
	}

	@Test
	void replaceAllWithDropsTheOldLinksAndSteps() throws Exception {
		// After the empty row, Valid login has no story or scenario row above it.
		reimport(REPLACE, new String[] { key("Login story") + "|Story|Login story|As a user I can log in",
				key("Login scenario") + "|Test Scenario|Login scenario",
				"TC2|Test Case|Invalid login|Checks a wrong password||||||||||*",
				"SU4|Test Step|Submit a wrong password||||||user=bob|An error is shown", "",
				key("Valid login") + "|Test Case|Valid login|Checks a valid login",
				"SU3|Test Step|Log out||||||none|Login page is shown" });

		JsonNode state = standIn.state();
		// The four issues from the first import plus Invalid login.
		assertEquals(5, state.get("issues").size());
		// Only links among this file's rows remain; none reaches Valid login any more.
		assertEquals(List.of("Login story > Login scenario / null", "Login scenario > Invalid login / null",
				"Login story > Invalid login / Login scenario"), ImportWizard.links(state));
		// Replace leaves Valid login with only the step from this file.
		assertEquals(List.of("Log out"), ImportWizard.steps(state, ImportWizard.id(state, "Valid login")));
		assertEquals(List.of("Submit a wrong password"), ImportWizard.steps(state, ImportWizard.id(state, "Invalid login")));
	}

	@Test
	void aKeyTheSearchCannotReadGivesTheReuseStepBack() throws Exception {
		// "S 1" is no key: Jira's search fails with a syntax error that names none of the keys
		Path file = JobFixture.writeWorkbook(dir.resolve("spaced.xlsx"), new String[] { "S 1|Story|Login story" },
				new String[0], new String[0]);
		Parent root = ImportWizard.choose(file, null);
		ImportWizard.next(root, "#reuseIssues");
		// Fired directly on the FX thread, because no alert is expected to block it.
		onFx(() -> {
			((ComboBox<String>) root.lookup("#cbStory")).getSelectionModel().select(ADD);
			((Button) root.lookup("#reuseButton")).fire();
			return null;
		});
		// The reuse button shows again once the import is handed back to this pane.
		waitFor("the reuse button", 20, () -> root.lookup("#reuseButton").isVisible());
		// No progress dialog was opened, and the issues equal the first snapshot, so nothing was
		// written.
		assertTrue(onFx(() -> Window.getWindows().stream().noneMatch(w -> w instanceof ImportProcessDialogStage)));
		assertEquals(first.get("issues"), standIn.state().get("issues"));
	}

	/** The Jira key the first import gave the issue with this summary. */
	private String key(String summary) {
		// Finds the issue id by summary, then reads its key; the summary must be one the first
		// import created.
		return first.get("issues").get(ImportWizard.id(first, summary)).get("key").asText();
	}

	/** Imports the edited authoring rows (no runs) with the action for story, scenario and case. */
	private void reimport(String action, String[] authoring) throws Exception {
		// Empty execution and status sheets, so no runs are imported.
		Path file = JobFixture.writeWorkbook(dir.resolve("edited.xlsx"), authoring, new String[0], new String[0]);
		Parent root = ImportWizard.choose(file, null);
		ImportWizard.next(root, "#reuseIssues");
		// The run action stays on Create New.
		assertEquals(ImportMappingTest.SUCCESS, ImportWizard.importWith(root, action, action, action, null));
	}
}
