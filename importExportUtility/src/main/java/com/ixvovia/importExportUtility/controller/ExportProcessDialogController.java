/*
 * Runs the export dialog. On initialization it looks up the source project, starts a
 * status-mapping service and an issue-list service, and binds the issue label and indicator to the
 * issue service. When the issue service succeeds, the fetched issues are written through the
 * shared ExportToExcel. The ids of test-run issues then feed a second service that writes test
 * executions; if there are none, the dialog finishes at once. The processCompleted flag and the
 * two services' error flags choose the result message, and decide whether closing asks for
 * confirmation, cancels the services and deletes the file at path; either way closing ends the
 * session and reopens the selection screen.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.ProjectManager;
import com.ixvovia.importExportUtility.model.ExportIssue;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.services.IssueListIteratorService;
import com.ixvovia.importExportUtility.services.TestRunWriterService;
import com.ixvovia.importExportUtility.services.statusMappingService;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.ExportToExcel;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.SetScreen;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.paint.Color;

public class ExportProcessDialogController implements Initializable {

	@FXML
	public ProgressIndicator issueProgressIndicator;

	@FXML
	public ProgressIndicator testRunAssociationprogressIndicator;

	@FXML
	private Label IssueReportLabel;

	@FXML
	private Label associationReportLabel;

	@FXML
	private Button logBtn;

	@FXML
	private Button okBtn;

	@FXML
	private Label resultLabel;

	/**
	 * Set true only by terminateUI and the test-run success handler; while it is false,
	 * closingProcess asks before aborting.
	 */
	private boolean processCompleted = false;

	private String projectKey;
	/**
	 * Deleted in closingProcess when the user confirms aborting an unfinished export.
	 */
	private String path;
	private String jql;
	private ExportToExcel exportToExcel;
	private IssueListIteratorService issueListIterator;
	private TestRunWriterService testRunWriterService;

	public ExportProcessDialogController(String path, String projectKey, ExportToExcel exportToExcel, String jql) {
		this.path = path;
		this.projectKey = projectKey;
		this.exportToExcel = exportToExcel;
		this.jql = jql;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		MyLogger.debug("ENTRY ::Export process");
		IssueMapping.refreshInstance();
		resultLabel.setVisible(false);
		logBtn.setDisable(true);

		// A negative progress makes JavaFX show an indeterminate spinner until a service takes
		// over the indicator.
		issueProgressIndicator.setProgress(-1);
		testRunAssociationprogressIndicator.setProgress(-1);

		try {
			UserInfo userInfo = UserInfo.getInstance();
			ProjectDetails srcProjectDetails = null;
			// If this throws, or returns null and the next line throws, the catch only logs. No
			// service starts and processCompleted stays false, so closing the dialog goes through
			// the abort confirmation.
			srcProjectDetails = new ProjectManager().getProjectByKey(Url.getSourceHost(), projectKey);
			// The id is stored on the shared UserInfo, and getIssues reads it back as the
			// projectId parameter.
			userInfo.setProjectId(srcProjectDetails.getId());
			// Nothing waits for this service: its handlers only print to standard output, and the
			// issue fetch below starts alongside it.
			statusMappingService statusService = new statusMappingService(exportToExcel);
			statusService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					System.out.println("Success");
				}
			});

			statusService.setOnFailed(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					System.out.println("Fail");
				}
			});
			statusService.start();
			getIssues(userInfo);
		} catch (Exception e) {
			LogManager.getInstance()
					.writeData("Unable to get project details for the selected project with ID: " + projectKey);
			MyLogger.error("Error", e);
		}
	}

	@FXML
	public void logBtnHandler() {
		// Reachable only after completion, because logBtn stays disabled until terminateUI or the
		// test-run success handler enables it.
		LogManager.getInstance().writeLogFile();
	}

	@FXML
	protected void okBtnHandler(ActionEvent event) {
		// Before completion this goes through the abort confirmation; afterwards the button reads
		// "OK" and closes directly.
		closingProcess(true);
	}

	private void getIssues(UserInfo userInfo) {
		// Bind the report label and progress indicator to the issue list
		// service
		issueProgressIndicator.setProgress(0);
		MyLogger.debug("Entry :: fetching issue fields");

		issueListIterator = new IssueListIteratorService();
		HashMap<String, String> parameter = new HashMap<String, String>();
		// The map carries the project id that initialize stored on UserInfo.
		parameter.put("projectId", userInfo.getProjectId());
		issueListIterator.setParameter(parameter);
		issueListIterator.setJql(jql);
		issueListIterator.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				@SuppressWarnings("unchecked")
				ArrayList<ExportIssue> exportIssueList = ((ArrayList<ExportIssue>) event.getSource().getValue());
				testRunAssociationprogressIndicator.setProgress(0);

				try {
					// An empty list writes nothing, the loop finds no test runs, and terminateUI
					// finishes the dialog.
					if (exportIssueList.size() > 0) {
						exportToExcel.writeIssueListToExcel(exportIssueList);
					}

				} catch (Exception e) {
					// The export ends here and reports errors, as a failed issue fetch does.
					MyLogger.error("Error in writing issues to excel", e);
					issueListIterator.errorInIssueFetch = true;
					associationReportLabel.setText("No Test Executions");
					testRunAssociationprogressIndicator.setProgress(1);
					terminateUI();
					return;
				}
				ArrayList<String> testRunIds = new ArrayList<String>();
				for (ExportIssue issue : exportIssueList) {
					// Only test-run issues are collected; for example, three issues with one test
					// run give one id for getTestExecutions.
					if (issue.getIssueType().equals(Constants.TYPE_TEST_RUN)) {
						testRunIds.add(issue.getIssueId());
					}

				}
				if (testRunIds.size() > 0) {
					getTestExecutions(testRunIds);
				} else {
					terminateUI();
				}
			}
		});
		// Only logs: terminateUI is not called, so processCompleted stays false and closing asks
		// for confirmation.
		issueListIterator.setOnFailed(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				MyLogger.debug("Exit :: Failed in fetching issue fields ");
			}
		});
		// From here the issue label and indicator follow the service's message and progress for
		// the whole run.
		IssueReportLabel.textProperty().bind(issueListIterator.messageProperty());
		issueProgressIndicator.progressProperty().bind(issueListIterator.progressProperty());
		issueListIterator.start();

		MyLogger.debug("Exit :: fetching issue fields ");

	}

	/**
	 * Finishes the dialog when the test-execution stage never starts, because there are no test
	 * runs or the Excel write failed. The association indicator is still unbound in those paths,
	 * so it can be set to full here. The result colour depends only on the issue-fetch error flag.
	 */
	void terminateUI() {
		processCompleted = true;
		okBtn.setText("OK");
		logBtn.setDisable(false);

		associationReportLabel.setText("No Test Executions");
		testRunAssociationprogressIndicator.setProgress(1);
		if (issueListIterator.errorInIssueFetch) {
			resultLabel.setText("Export process completed with errors. For more information, please check logs.");
			resultLabel.setTextFill(Color.web("#ff0000"));
		} else {
			resultLabel.setText("Export process completed successfully.");
			resultLabel.setTextFill(Color.web("#18b700"));
		}
		resultLabel.setVisible(true);
	}

	private void getTestExecutions(ArrayList<String> testRunIds) {
		MyLogger.debug("Entry :: fetching test executions");
		// The same ExportToExcel instance is passed on, so executions are written through the same
		// writer as the issues.
		testRunWriterService = new TestRunWriterService(exportToExcel, testRunIds);
		try {

			// Once bound, these two controls are driven only by the service, so the success
			// handler below does not touch them.
			associationReportLabel.textProperty().bind(testRunWriterService.messageProperty());
			testRunAssociationprogressIndicator.progressProperty().bind(testRunWriterService.progressProperty());
			testRunWriterService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

				@Override
				public void handle(WorkerStateEvent event) {
					processCompleted = true;
					okBtn.setText("OK");
					logBtn.setDisable(false);

					// The result is green only when neither the issue fetch nor the test-run
					// writing flagged an error.
					if (!(issueListIterator.errorInIssueFetch) && !(testRunWriterService.errorInExecution)) {
						resultLabel.setText("Export process completed successfully.");
						resultLabel.setTextFill(Color.web("#18b700"));
					} else {
						resultLabel.setText(
								"Export process completed with errors. For more information, please check logs.");
						resultLabel.setTextFill(Color.web("#ff0000"));
					}

					resultLabel.setVisible(true);
				}
			});

			testRunWriterService.start();

		} catch (Exception e) {
			MyLogger.error("Error in getting executions", e);
		}
		MyLogger.debug("Exit :: fetching test executions");
	}

	/**
	 * Completed exports close without a prompt and keep their file. Unfinished ones need
	 * confirmation, then cancel any started service and delete the file at path.
	 */
	public void closingProcess(Boolean closewindow) {
		if (!processCompleted) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Stop Import?");
			alert.setHeaderText(null);
			alert.setContentText(
					"Aborting the export process would discard the progress. Are you sure you want to cancel?");

			Optional<ButtonType> result = alert.showAndWait();
			// Closing the alert without OK leaves the dialog open and the services running.
			if (result.get() == ButtonType.OK) {
				// The null checks are needed because each service is created only when its stage
				// begins.
				if (issueListIterator != null)
					issueListIterator.cancel();
				if (testRunWriterService != null)
					testRunWriterService.cancel();
				// The session is ended before returning to the selection screen, whose buttons
				// lead to the login screen again.
				new Authenticator().killSession();
				LogManager.getInstance().writeData("Logout Successfully");

				try {
					// The current window is hidden first, and the selection screen is then shown
					// through SetScreen.
					okBtn.getScene().getWindow().hide();
					ImportExportSelectionController iesc = new ImportExportSelectionController();
					FXMLLoader fxmlLoader = new FXMLLoader(
							getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
					fxmlLoader.setController(iesc);
					Parent root = fxmlLoader.load();
					Scene scene = new Scene(root);
					SetScreen setscreen = new SetScreen();
					setscreen.launchscreen(scene);
					okBtn.getScene().setCursor(javafx.scene.Cursor.DEFAULT);
				} catch (IOException e) {
					e.printStackTrace();
					okBtn.getScene().setCursor(javafx.scene.Cursor.DEFAULT);
				}

				try {
					// Removes the partly written export; if deleting fails, for example because
					// the file was never created, the error is only logged.
					java.nio.file.Files.delete(Paths.get(path));
				} catch (IOException e) {
					MyLogger.error("invalid path", e);
				}
				MyLogger.info("process terminated by user");
			}

		} else {
			// The process has finished, so there is no prompt, nothing to cancel and the file is
			// kept.
			new Authenticator().killSession();
			LogManager.getInstance().writeData("Logout Successfully");
			try {
				okBtn.getScene().getWindow().hide();
				ImportExportSelectionController iesc = new ImportExportSelectionController();
				FXMLLoader fxmlLoader = new FXMLLoader(
						getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
				fxmlLoader.setController(iesc);
				Parent root = fxmlLoader.load();
				Scene scene = new Scene(root);
				SetScreen setscreen = new SetScreen();
				setscreen.launchscreen(scene);
				okBtn.getScene().setCursor(javafx.scene.Cursor.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
				okBtn.getScene().setCursor(javafx.scene.Cursor.DEFAULT);
			}
		}

	}

}
