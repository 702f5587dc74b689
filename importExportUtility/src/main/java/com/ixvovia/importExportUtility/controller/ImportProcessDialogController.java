/*
 * Runs the import as a chain of JavaFX background services and shows each step's progress in this
 * dialog. Each service gets the same one-thread executor, so they run strictly in the order they
 * are started: components, versions, issues, automation attributes, platform, execution results,
 * test run, attachments. Each service's message and progress are bound to a label and progress
 * indicator, and every failure handler sets the shared "flag" to false. When the attachment
 * service ends, the buttons are enabled and a final message reports success or errors from that
 * flag. The OK/Cancel button stops a running import after confirmation, or logs out and returns to
 * the selection screen once all work has ended.
 */
package com.ixvovia.importExportUtility.controller;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.services.AutomationAttributesSettingService;
import com.ixvovia.importExportUtility.services.ExecutionResultCreationService;
import com.ixvovia.importExportUtility.services.IssueAttachmentService;
import com.ixvovia.importExportUtility.services.JiraComponentMetaDataService;
import com.ixvovia.importExportUtility.services.JiraIssueCreationService;
import com.ixvovia.importExportUtility.services.JiraVersionMetaDataService;
import com.ixvovia.importExportUtility.services.PlatformMetaDataService;
import com.ixvovia.importExportUtility.services.TestRunExecutionService;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.SetScreen;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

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

public class ImportProcessDialogController implements Initializable {

	@FXML
	Button okButtonProcess;
	@FXML
	Button logButton;
	@FXML
	public Label componentLabel;
	@FXML
	public Label versionLabel;
	@FXML
	public Label issueLabel;
	@FXML
	public Label platformLabel;
	@FXML
	public Label resultLabel;
	@FXML
	public Label executionLabel;
	@FXML
	public Label lblMessage;
	@FXML
	public Label attachmentLabel;
	@FXML
	public ProgressIndicator componentProgess;
	@FXML
	public ProgressIndicator versionProgess;
	@FXML
	public ProgressIndicator issueProgess;
	@FXML
	public ProgressIndicator platformProgess;
	@FXML
	public ProgressIndicator resultProgess;
	@FXML
	public ProgressIndicator executionProgess;
	@FXML
	public ProgressIndicator attachmentProgess;

	/**
	 * Single worker thread shared by every service; once it has been shut down and has emptied its
	 * queue, isTerminated() is the dialog's test for "import finished or stopped".
	 */
	public ExecutorService sequentialFirstLineExecutor;

	ProjectDetails srcProjectDetails = null;
	/**
	 * Shared success marker passed to every service constructor; failure handlers write false to
	 * its "flag" field, and setFinalProcessLabel reads it.
	 */
	ObjectNode errorFlagObj = JsonNodeFactory.instance.objectNode();

	/**
	 * Passed to five of the services (automation, platform, execution result, test run,
	 * attachment), not to the component, version or issue services.
	 */
	private boolean isStandardFile;

	public ImportProcessDialogController(boolean isStandardFile) {
		this.isStandardFile = isStandardFile;
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {

		// The button reads Cancel while work is queued; okButtonClick decides from the executor
		// state, not from this text, whether it cancels or closes.
		okButtonProcess.setText("Cancel");
		logButton.setDisable(true);
		lblMessage.setVisible(false);
		// A fixed pool of one thread makes each start() below queue its task behind the earlier
		// ones instead of running in parallel.
		this.sequentialFirstLineExecutor = Executors.newFixedThreadPool(1, new FirstLineThreadFactory("sequential"));

		// source project details are taken from ImportController
		srcProjectDetails = ImportController.instance.srcProjectDetails;

		// Starts the import as soon as the FXML fields are injected, so ImportController.instance
		// must already hold the source project details.
		mainImportProcess();
	}

	/**
	 * Queues all import services on the single-thread executor so they run one
	 * after another.
	 */
	private void mainImportProcess() {

		try {

			// Starts true and is never set back to true, so a single failed service marks the
			// whole run as having errors.
			errorFlagObj.put("flag", true);
			// process started
			{
				// get existing Components in target Project
				final JiraComponentMetaDataService jiraComponentMetaDataService = new JiraComponentMetaDataService(
						srcProjectDetails, errorFlagObj);
				// Service handlers run on the FX application thread, so they may touch the
				// controls; progress is unbound first because setting a bound property throws.
				jiraComponentMetaDataService.setOnSucceeded(
						new EventHandler<WorkerStateEvent>() {

							@Override
							public void handle(WorkerStateEvent t) {
								MyLogger.debug("SERVICE:COMPONENT:-Success");
								componentProgess.progressProperty().unbind();
								componentProgess.setProgress(1);
							}
						});
				jiraComponentMetaDataService.setOnFailed(
						new EventHandler<WorkerStateEvent>() {

							@Override
							public void handle(WorkerStateEvent t) {
								MyLogger.debug("SERVICE:COMPONENT:-Failed");
								componentProgess.progressProperty().unbind();
								componentProgess.setProgress(1);
								// Only failures clear the flag; a service that succeeds leaves it
								// as it was.
								errorFlagObj.put("flag", false);
							}
						});
				// Without this the service would use its own default executor and run at the same
				// time as the others instead of waiting its turn.
				jiraComponentMetaDataService.setExecutor(sequentialFirstLineExecutor);
				// Binding before start() lets the label and indicator follow the task from its
				// first update.
				componentLabel.textProperty().bind(jiraComponentMetaDataService.messageProperty());
				componentProgess.progressProperty().bind(jiraComponentMetaDataService.progressProperty());
				// start() returns at once; the task waits in the executor queue until the
				// component task before it has finished.
				jiraComponentMetaDataService.start();
			}

			// get existing Version in target Project
			final JiraVersionMetaDataService jiraVersionMetaDataService = new JiraVersionMetaDataService(
					srcProjectDetails, errorFlagObj);
			jiraVersionMetaDataService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:VERSION:-Success");
							versionProgess.progressProperty().unbind();
							versionProgess.setProgress(1);
						}
					});
			jiraVersionMetaDataService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:VERSION:-Failed");
							versionProgess.progressProperty().unbind();
							versionProgess.setProgress(1);
							errorFlagObj.put("flag", false);
						}
					});
			jiraVersionMetaDataService.setExecutor(sequentialFirstLineExecutor);
			versionLabel.textProperty().bind(jiraVersionMetaDataService.messageProperty());
			versionProgess.progressProperty().bind(jiraVersionMetaDataService.progressProperty());
			jiraVersionMetaDataService.start();

			// create issue according to its type
			final JiraIssueCreationService jiraIssueCreationService = new JiraIssueCreationService(errorFlagObj);
			// Set before start() so the task already has the source project when it runs.
			jiraIssueCreationService.setSrcProjectDetails(srcProjectDetails);
			jiraIssueCreationService
					.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:ISSUE:-Success");
							issueProgess.progressProperty().unbind();
							issueProgess.setProgress(1);
						}
					});
			jiraIssueCreationService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:ISSUE:-Failed");
							issueProgess.progressProperty().unbind();
							issueProgess.setProgress(1);
							errorFlagObj.put("flag", false);
						}
					});
			jiraIssueCreationService.setExecutor(sequentialFirstLineExecutor);
			issueLabel.textProperty().bind(jiraIssueCreationService.messageProperty());
			issueProgess.progressProperty().bind(jiraIssueCreationService.progressProperty());
			jiraIssueCreationService.start();

			// set automation attributes value
			AutomationAttributesSettingService automationAttributesSettingService = new AutomationAttributesSettingService(
					errorFlagObj, isStandardFile);
			// This step has no label or progress indicator; its handlers only log and, on failure,
			// clear the flag.
			automationAttributesSettingService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:AUTOMATION:-Success");
						}
					});
			automationAttributesSettingService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:AUTOMATION:-Failed");
							errorFlagObj.put("flag", false);
						}
					});
			automationAttributesSettingService.setExecutor(sequentialFirstLineExecutor);
			automationAttributesSettingService.start();

			// create platform metadata
			PlatformMetaDataService platformMetaDataService = new PlatformMetaDataService(errorFlagObj, isStandardFile);
			platformMetaDataService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							// Logs under the same RESULT tag as the execution-result service
							// below, so the two can't be told apart in the log by tag alone.
							MyLogger.debug("SERVICE:RESULT:-Success");
							platformProgess.progressProperty().unbind();
							platformProgess.setProgress(1);
						}
					});
			platformMetaDataService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:RESULT:-Failed");
							platformProgess.progressProperty().unbind();
							platformProgess.setProgress(1);
							errorFlagObj.put("flag", false);
						}
					});
			platformMetaDataService.setExecutor(sequentialFirstLineExecutor);
			platformLabel.textProperty().bind(platformMetaDataService.messageProperty());
			platformProgess.progressProperty().bind(platformMetaDataService.progressProperty());
			platformMetaDataService.start();

			// create execution results
			ExecutionResultCreationService executionResultCreationService = new ExecutionResultCreationService(
					errorFlagObj, isStandardFile);
			executionResultCreationService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:RESULT:-Success");
							resultProgess.progressProperty().unbind();
							resultProgess.setProgress(1);
						}
					});
			executionResultCreationService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							MyLogger.debug("SERVICE:RESULT:-Failed");
							resultProgess.progressProperty().unbind();
							resultProgess.setProgress(1);
							errorFlagObj.put("flag", false);
						}
					});
			executionResultCreationService.setExecutor(sequentialFirstLineExecutor);
			resultProgess.progressProperty().bind(executionResultCreationService.progressProperty());
			resultLabel.textProperty().bind(executionResultCreationService.messageProperty());
			executionResultCreationService.start();

			// do the execution
			TestRunExecutionService testRunExecutionService = new TestRunExecutionService(errorFlagObj, isStandardFile);
			testRunExecutionService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							executionProgess.progressProperty().unbind();
							executionProgess.setProgress(1);
							MyLogger.debug("SERVICE:RUN:-Success");
						}
					});
			testRunExecutionService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							executionProgess.progressProperty().unbind();
							executionProgess.setProgress(1);
							errorFlagObj.put("flag", false);
							MyLogger.debug("SERVICE:RUN:-Failed");
						}
					});
			testRunExecutionService.setExecutor(sequentialFirstLineExecutor);
			executionLabel.textProperty().bind(testRunExecutionService.messageProperty());
			executionProgess.progressProperty().bind(testRunExecutionService.progressProperty());
			testRunExecutionService.start();

			// set issue attachment
			IssueAttachmentService attachmentService = new IssueAttachmentService(errorFlagObj, isStandardFile);
			// Queued last, so its handlers close out the whole run: Done text, enabled buttons and
			// the final status label, whether this step succeeds or fails.
			attachmentService.setOnSucceeded(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							okButtonProcess.setText("Done");
							okButtonProcess.setDisable(false);
							logButton.setDisable(false);
							attachmentProgess.progressProperty().unbind();
							attachmentProgess.setProgress(1);
							setFinalProcessLabel();
							MyLogger.debug("SERVICE:ATTACHMNET:-Success");
						}
					});
			attachmentService.setOnFailed(
					new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(WorkerStateEvent t) {
							okButtonProcess.setText("Done");
							okButtonProcess.setDisable(false);
							logButton.setDisable(false);
							attachmentProgess.progressProperty().unbind();
							attachmentProgess.setProgress(1);
							errorFlagObj.put("flag", false);
							setFinalProcessLabel();
							MyLogger.debug("SERVICE:ATTACHMNET:-Failed");
						}
					});
			attachmentService.setExecutor(sequentialFirstLineExecutor);
			attachmentLabel.textProperty().bind(attachmentService.messageProperty());
			attachmentProgess.progressProperty().bind(attachmentService.progressProperty());
			attachmentService.start();

			// shutdown() refuses new tasks but lets all eight queued tasks run; isTerminated()
			// becomes true only after the last one has finished.
			sequentialFirstLineExecutor.shutdown();
		} catch (Exception ex) {
			// Only errors while wiring and starting the services land here; failures inside the
			// tasks arrive through the onFailed handlers.
			MyLogger.error("Error", ex);
		}

	}

	@FXML
	protected void logButtonClick(ActionEvent event) {
		LogManager.getInstance().writeLogFile();
	}

	@FXML
	protected void okButtonClick(ActionEvent event) {

		// While work remains, the click only offers to stop it and keeps the dialog open; after
		// termination the same click logs out and closes the dialog.
		if (!sequentialFirstLineExecutor.isTerminated()) {
			closeingProcess(false);
			// The text changes only when the import was stopped, not when the stop was declined.
			if (sequentialFirstLineExecutor.isTerminated())
				okButtonProcess.setText("OK");
		} else {
			// Reached only after every queued task has finished or been dropped.
			closeingProcess(true);
		}
	}

	/**
	 * Stops all running services after confirmation if the import is still in
	 * progress, and optionally logs out, opens the import/export selection screen
	 * and closes this dialog.
	 * 
	 * @param closewindow
	 *            true: log out, open the import/export selection screen and close
	 *            this dialog. false: only stop the running services.
	 */
	public void closeingProcess(Boolean closewindow) {

		// if executor status is running

		if (!sequentialFirstLineExecutor.isTerminated()) {

			// showAndWait blocks the FX application thread until the user answers, and the
			// executor keeps working meanwhile.
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Stop Import?");
			alert.setHeaderText(null);
			alert.setContentText("Do you really want to stop Import process?");
			Optional<ButtonType> result = alert.showAndWait();
			// Any answer other than OK leaves the services running and the executor untouched.
			if (result.get() == ButtonType.OK) {
				// disable ok button
				okButtonProcess.setDisable(true);
				// set Cancling text to ok button
				okButtonProcess.setText("Canceling");
				// shutdown all running service
				sequentialFirstLineExecutor.shutdownNow();

				// Spins on the FX application thread until the worker thread exits; shutdownNow
				// interrupts the running task and drops queued ones, but a task that ignores
				// interruption keeps this loop spinning until it returns, and the window cannot
				// repaint meanwhile.
				while (true) {
					if (sequentialFirstLineExecutor.isTerminated())
						break;
				}

				// After the stop, the log can be written and the button used again to close the
				// dialog.
				logButton.setDisable(false);
				okButtonProcess.setDisable(false);
				okButtonProcess.setText("Ok");

				// at the end of the service reset import frame.
				ImportController.instance.resetFrame();

			}

		}

		// Runs whether or not services were just stopped, but okButtonClick passes true only after
		// the executor has terminated.
		if (closewindow) {
			// log out
			Authenticator authenticator = new Authenticator();
			// Ends the current session before the user is sent back to the selection screen.
			authenticator.killSession();
			LogManager.getInstance().writeData("Logout Successfully");
			// set import/export selection screen
			try {
				ImportExportSelectionController iesc = new ImportExportSelectionController();

				// The controller is set on the loader before load() so the FXML fields are
				// injected into this instance.
				FXMLLoader fxmlLoader = new FXMLLoader(
						getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
				fxmlLoader.setController(iesc);
				Parent root = fxmlLoader.load();
				Scene scene = new Scene(root);

				SetScreen setscreen = new SetScreen();
				setscreen.launchscreen(scene);

			} catch (IOException e) {
				// If loading the selection screen fails, only the stack trace is printed and this
				// dialog is still hidden.
				e.printStackTrace();

				// hide process dialog screen
				okButtonProcess.getScene().getWindow().hide();

			}
			// hide process dialog screen
			okButtonProcess.getScene().getWindow().hide();
		}

	}

	/**
	 * Creates daemon threads, so a worker still running does not keep the JVM alive after the
	 * windows close.
	 */
	static class FirstLineThreadFactory implements ThreadFactory {

		/**
		 * Static, so numbering continues across every factory and dialog: the first thread is
		 * "LineService-1-thread-sequential", the next dialog's thread is number 2.
		 */
		static final AtomicInteger threadNumber = new AtomicInteger(1);

		private final String type;

		public FirstLineThreadFactory(String type) {
			this.type = type;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "LineService-" + threadNumber.getAndIncrement() + "-thread-" + type);
			thread.setDaemon(true);
			return thread;
		}
	}

	// set final process status on the Process window.
	private void setFinalProcessLabel() {

		// True only if no failure handler has run; for example, a failed version step alone makes
		// this pick the error message even if every later step succeeds.
		if (errorFlagObj.get("flag").asBoolean() == true) {
			System.out.println("flag=====true");
			lblMessage.setText(
					"Import process completed successfully. For more information, please check logs.");
			lblMessage.setTextFill(Color.web("#18b700"));

		} else {
			System.out.println("flag======false");
			lblMessage.setText(
					"Import process completed with errors. For more information, please check logs.");
			lblMessage.setTextFill(Color.web("#ff0000"));
		}
		// Hidden in initialize so that no status shows until the attachment step has ended.
		lblMessage.setVisible(true);

	}
}
