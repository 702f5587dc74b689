package com.ixvovia.importExportUtility;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.ixvovia.importExportUtility.controller.ExportController;
import com.ixvovia.importExportUtility.controller.ImportController;
import com.ixvovia.importExportUtility.manager.ProjectManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.StageBean;
import com.ixvovia.importExportUtility.model.UserDetails;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.SetScreen;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

import stubs.JiraStandIn;

/**
 * What the job tests share: the stand-in started in-process, the state a successful server login
 * leaves behind (tests begin behind the licence check, they never pass it), the import screen as
 * the login opens it, the example workbook of workbooks.md, and the file a user would pick in a
 * file chooser.
 */
public final class JobFixture {

	public static final String USER = "tester";
	public static final String PASSWORD = "tester-pass";
	public static final String API_KEY = "test-api-key";

	public static final String[] AUTHORING_HEADER = { "Issue Key", "Issue Type", "Summary", "Description", "Priority",
			"Versions", "Components", "Labels", "Test Data", "Expected Result", "Platform", "Automation Id 1",
			"Automation Id 2", "SubLevel", "Attachment", "Folder Path" };
	public static final String[] EXECUTION_HEADER = { "Test Run Key", "Story Key", "Test Scenario Key",
			"Test Case Key", "Test Step Id", "Result Status", "Comment", "Duration", "Error Name", "Message",
			"Stacktrace", "Error Metadata", "Error Message", "Actual Result", "Defect Keys" };
	public static final String[] STATUS_HEADER = { "Status", "Background Color", "Text Color" };

	private JobFixture() {
	}

	/** Starts the stand-in on a free port and logs in to it (see loginServer). */
	public static JiraStandIn startStandIn() throws Exception {
		JiraStandIn standIn = JiraStandIn.start(0);
		loginServer(standIn.port());
		return standIn;
	}

	/** Closes every window the test left open and stops the stand-in. */
	public static void stop(JiraStandIn standIn) throws Exception {
		FxTestSupport.onFx(() -> {
			for (Window window : Window.getWindows().toArray(new Window[0])) {
				window.hide();
			}
			return null;
		});
		standIn.stop();
	}

	/**
	 * Logs in to the stand-in in server mode as LoginService does, up to the API-key check, then
	 * sets what AuthenticationManager sets after a passed check: the API key and the user's
	 * projects. Returns the user (also UserManager.currentUser).
	 */
	public static UserDetails loginServer(int port) throws Exception {
		Url.setCloud(false);
		Url.setSourceHost("http://127.0.0.1:" + port);
		if (!new Authenticator().session(new AuthenticationHandler(USER, PASSWORD), null, null).getIsSuccess()) {
			throw new IllegalStateException("login to the stand-in failed");
		}
		UserDetails user = new UserManager().getUser();
		RequestCreator.apiKey = API_KEY;
		user.setProjects(new ProjectManager().getProjects());
		return user;
	}

	/**
	 * Opens the import screen on a new stage as LoginController.startMainImport does. Call on the
	 * FX thread after a login.
	 */
	public static ImportController openImport() throws Exception {
		StageBean.setStage(new Stage());
		ImportController importController = new ImportController();
		FXMLLoader fxmlLoader = new FXMLLoader(JobFixture.class.getClassLoader().getResource(Constants.IMPORT_SCREEN));
		fxmlLoader.setController(importController);
		Parent root = fxmlLoader.load();
		new SetScreen().launchscreen(new Scene(root));
		return importController;
	}

	/**
	 * Opens the export screen on a new stage as LoginController.startMainExport does (the API key and
	 * Jira URL kept in UserInfo first). Call on the FX thread after a login.
	 */
	public static ExportController openExport() throws Exception {
		UserInfo.getInstance().setApiKey(API_KEY);
		UserInfo.getInstance().setUrl(Url.getSourceHost());
		StageBean.setStage(new Stage());
		ExportController exportController = new ExportController();
		FXMLLoader fxmlLoader = new FXMLLoader(JobFixture.class.getClassLoader().getResource(Constants.EXPORT_SCREEN));
		fxmlLoader.setController(exportController);
		Parent root = fxmlLoader.load();
		new SetScreen().launchscreen(new Scene(root));
		return exportController;
	}

	/**
	 * Runs the action (on the calling thread, e.g. the FX thread) while every FileChooser created
	 * in it answers with the given file, as a user picking it in the native dialog would (Monocle
	 * has none). Covers open and save dialogs.
	 */
	public static void choosing(File file, Runnable action) {
		try (MockedConstruction<FileChooser> chooser = Mockito.mockConstruction(FileChooser.class, (mock, context) -> {
			when(mock.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
			when(mock.showOpenDialog(any())).thenReturn(file);
			when(mock.showSaveDialog(any())).thenReturn(file);
		})) {
			action.run();
		}
	}

	/** TEST AUTHORING rows of the example workbook (workbooks.md); "" is a blank row. */
	public static String[] exampleAuthoring() {
		return new String[] {
				"S1|Story|Login story|As a user I can log in",
				"TS1|Test Scenario|Login scenario",
				"TC1|Test Case|Valid login|Checks a valid login||||||||||*||/Login/Smoke",
				"SU1|Test Step|Open the login page||||||url=/login|Login page is shown",
				"SU2|Test Step|Submit valid credentials||||||user=alice|Dashboard is shown",
				"",
				"TR1|Test Run|Login run 1||||||||Chrome" };
	}

	/** TEST EXECUTION rows of the example workbook. */
	public static String[] exampleExecution() {
		return new String[] { "TR1|S1|TS1|TC1||Fail", "TR1|S1|TS1|TC1|SU1|Pass",
				"TR1|S1|TS1|TC1|SU2|Fail|Dashboard not shown" };
	}

	/** STATUS MAPPING rows of the example workbook. */
	public static String[] exampleStatus() {
		return new String[] { "Needs Review|#FFA500|#000000" };
	}

	/** Writes the example workbook of workbooks.md as dir/example.xlsx. */
	public static Path writeExampleWorkbook(Path dir) throws Exception {
		return writeWorkbook(dir.resolve("example.xlsx"), exampleAuthoring(), exampleExecution(), exampleStatus());
	}

	/**
	 * Writes a standard import workbook: the three sheets with their headers (custom-field headers
	 * follow Folder Path, from column Q), then one row per string, cells split at "|" from column A
	 * (an empty string leaves the row out).
	 */
	public static Path writeWorkbook(Path file, String[] authoring, String[] execution, String[] status,
			String... customHeaders) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			String header = String.join("|", AUTHORING_HEADER);
			for (String custom : customHeaders) {
				header += "|" + custom;
			}
			writeSheet(workbook.createSheet("TEST AUTHORING"), header, authoring);
			writeSheet(workbook.createSheet("TEST EXECUTION"), String.join("|", EXECUTION_HEADER), execution);
			writeSheet(workbook.createSheet("STATUS MAPPING"), String.join("|", STATUS_HEADER), status);
			workbook.write(out);
		}
		return file;
	}

	/** Sets one cell ("B1") of a sheet in a workbook file: text, or a true/false cell for a Boolean. */
	public static void setCell(Path file, String sheetName, String cell, Object value) throws Exception {
		XSSFWorkbook workbook;
		try (InputStream in = Files.newInputStream(file)) {
			workbook = new XSSFWorkbook(in);
		}
		CellReference ref = new CellReference(cell);
		Sheet sheet = workbook.getSheet(sheetName);
		Row row = sheet.getRow(ref.getRow()) != null ? sheet.getRow(ref.getRow()) : sheet.createRow(ref.getRow());
		if (value instanceof Boolean) {
			row.createCell(ref.getCol()).setCellValue((Boolean) value);
		} else {
			row.createCell(ref.getCol()).setCellValue((String) value);
		}
		try (OutputStream out = Files.newOutputStream(file)) {
			workbook.write(out);
		}
		workbook.close();
	}

	private static void writeSheet(Sheet sheet, String header, String[] rows) {
		writeRow(sheet, 0, header);
		for (int i = 0; i < rows.length; i++) {
			writeRow(sheet, i + 1, rows[i]);
		}
	}

	private static void writeRow(Sheet sheet, int index, String line) {
		if (line.isEmpty()) {
			return;
		}
		Row row = sheet.createRow(index);
		String[] cells = line.split("\\|", -1);
		for (int c = 0; c < cells.length; c++) {
			if (!cells[c].isEmpty()) {
				row.createCell(c).setCellValue(cells[c]);
			}
		}
	}
}
