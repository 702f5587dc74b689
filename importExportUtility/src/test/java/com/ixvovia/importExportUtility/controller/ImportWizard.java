package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static com.ixvovia.importExportUtility.FxTestSupport.waitFor;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixvovia.importExportUtility.JobFixture;
import com.ixvovia.importExportUtility.model.IssueFieldSetting;
import com.ixvovia.importExportUtility.model.StageBean;
import com.ixvovia.importExportUtility.stages.ImportProcessDialogStage;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** The import wizard as a user goes through it, pane by pane. */
final class ImportWizard {

	private ImportWizard() {
	}

	/**
	 * Opens the import screen, picks the file type (a sheet name means Non-standard), Next, chooses
	 * the file and the sheet, and selects the DEMO project.
	 */
	static Parent choose(Path file, String sheet) throws Exception {
		Parent root = open(file, sheet);
		waitFor("the file to be read", 20, () -> !root.lookup("#btnimport").isDisabled());
		onFx(() -> {
			if (sheet != null) {
				select((ComboBox<?>) root.lookup("#ssCombobox"), sheet);
			}
			@SuppressWarnings("unchecked")
			ComboBox<Object> projects = (ComboBox<Object>) root.lookup("#projectChoice");
			projects.getSelectionModel().select(projects.getItems().stream()
					.filter(p -> p.toString().contains("(DEMO)")).findFirst().get());
			return null;
		});
		return root;
	}

	/** Opens the import screen, picks the file type, Next, and chooses the file; the file is read in the background. */
	static Parent open(Path file, String sheet) throws Exception {
		return onFx(() -> {
			JobFixture.openImport();
			Parent r = StageBean.getStage().getScene().getRoot();
			Node fileType = ((TitledPane) r.lookup("#selectFileTypePane")).getContent();
			if (sheet != null) {
				((RadioButton) fileType.lookupAll(".radio-button").toArray()[1]).fire();
			}
			for (Node node : fileType.lookupAll(".button")) {
				if ("Next".equals(((Button) node).getText())) {
					((Button) node).fire();
				}
			}
			JobFixture.choosing(file.toFile(), () -> ((Button) r.lookup("#btnChooseFile")).fire());
			return r;
		});
	}

	/** Presses Next on the file and project pane and waits for the pane it opens. */
	static void next(Parent root, String pane) throws Exception {
		fire(root, "#btnimport");
		waitFor("the pane " + pane, 20, () -> ((TitledPane) root.lookup(pane)).isExpanded());
	}

	/** Presses the button or link on the FX thread without waiting, as an alert it opens would block. */
	static void fire(Parent root, String id) {
		Platform.runLater(() -> ((ButtonBase) root.lookup(id)).fire());
	}

	/** Chooses the field in the combo of the column's row of the Field Mapping table. */
	static void map(Parent root, String column, String field) throws Exception {
		TableView<?> table = (TableView<?>) root.lookup("#fieldMapTable");
		waitFor("the row of " + column, 10, () -> {
			for (Node node : table.lookupAll(".table-cell")) {
				if (node instanceof ImportController.AddChoiceBoxTableCell && ((TableCell<?, ?>) node).getGraphic() != null
						&& column.equals(((IssueFieldSetting) ((TableCell<?, ?>) node).getTableRow().getItem()).getColumnValue())) {
					select((ComboBox<?>) ((TableCell<?, ?>) node).getGraphic(), field);
					return true;
				}
			}
			return false;
		});
	}

	private static void select(ComboBox<?> combo, String item) {
		combo.getSelectionModel().select(combo.getItems().indexOf(item));
	}

	/**
	 * On the reuse pane: sets the four actions (null keeps "Create New"), presses Import, waits for
	 * the progress dialog's final message, closes the dialog and returns the message.
	 */
	static String importWith(Parent root, String story, String scenario, String testCase, String run) throws Exception {
		String[] ids = { "#cbStory", "#cbTestScenario", "#cbTestCase", "#cbTestRun" };
		String[] actions = { story, scenario, testCase, run };
		onFx(() -> {
			for (int i = 0; i < ids.length; i++) {
				if (actions[i] != null) {
					select((ComboBox<?>) root.lookup(ids[i]), actions[i]);
				}
			}
			((Button) root.lookup("#reuseButton")).fire();
			return null;
		});
		waitFor("the progress dialog", 30, () -> Window.getWindows().stream().anyMatch(w -> w instanceof ImportProcessDialogStage));
		Window dialog = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ImportProcessDialogStage).findFirst().get());
		waitFor("the end of the import", 60, () -> dialog.getScene().getRoot().lookup("#lblMessage").isVisible());
		return onFx(() -> {
			String message = ((Label) dialog.getScene().getRoot().lookup("#lblMessage")).getText();
			dialog.hide();
			return message;
		});
	}

	/** Writes a workbook with a sheet "Notes" and then the named sheet, one row per string split at "|". */
	static Path sheet(Path file, String name, String... rows) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("Read me");
			Sheet sheet = workbook.createSheet(name);
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				String[] cells = rows[i].split("\\|", -1);
				for (int c = 0; c < cells.length; c++) {
					if (!cells[c].isEmpty()) {
						row.createCell(c).setCellValue(cells[c]);
					}
				}
			}
			workbook.write(out);
		}
		return file;
	}

	/** The stand-in's links as "parent > child / parent scenario" by summary. */
	static List<String> links(JsonNode state) {
		List<String> links = new ArrayList<>();
		for (JsonNode link : state.get("links")) {
			links.add(summary(state, link.get("parentId")) + " > " + summary(state, link.get("childId")) + " / "
					+ summary(state, link.get("parentScenarioId")));
		}
		return links;
	}

	/** The step details of the stand-in's step units under the issue. */
	static List<String> steps(JsonNode state, String issueId) {
		List<String> steps = new ArrayList<>();
		for (JsonNode step : state.get("stepUnits")) {
			if (issueId.equals(step.get("actionStepId").asText())) {
				steps.add(step.get("stepDetails").asText());
			}
		}
		return steps;
	}

	static String summary(JsonNode state, JsonNode id) {
		JsonNode issue = id == null ? null : state.get("issues").get(id.asText());
		return issue == null ? null : issue.get("fields").get("summary").asText();
	}

	/** The id of the stand-in's issue with this summary. */
	static String id(JsonNode state, String summary) {
		for (JsonNode issue : state.get("issues")) {
			if (summary.equals(issue.get("fields").get("summary").asText())) {
				return issue.get("id").asText();
			}
		}
		return null;
	}
}
