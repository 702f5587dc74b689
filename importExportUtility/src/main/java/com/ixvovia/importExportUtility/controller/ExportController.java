/*
 * JavaFX controller for the export screen. initialize fills the project combo box with a "Select
 * Project" placeholder followed by the user's projects. The browse button picks an .xlsx save
 * path, remembers its folder in Preferences and enables export. The export button validates the
 * choice, builds a query scoped to the selected project, checks that it has matches, stores the
 * project id in UserInfo, and hands the path, id, ExportToExcel and encoded query to an
 * ExportProcessDialogController shown through ExportProcessDialogStage. Logging out ends the
 * session and loads the import/export selection screen.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.manager.ProjectManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.model.Response;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.stages.ExportProcessDialogStage;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.ComboBoxAutoComplete;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.ExportToExcel;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.RequestCreator;
import com.ixvovia.importExportUtility.utils.SetScreen;
import com.ixvovia.importExportUtility.utils.Url;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

/**
 * This class controls behavior of Project selection screen.
 */
public class ExportController implements Initializable {
  @FXML
  private Label projectErrLabel;

  @FXML
  private Label infoIcon;

  @FXML
  private Label pathErrLabel;

  @FXML
  private Button exportBtn;

  @FXML
  private AnchorPane projectPage;

  @FXML
  private TextField jqlTextField;

  /**
   * When the FXML defines a matching fx:id, injection replaces this initial instance.
   */
  @FXML
  private ComboBox<ProjectDetails> projectChoiceBox = new ComboBox<>();

  @FXML
  private Button browzeBtn;

  @FXML
  private Label pathLabel;

  @FXML
  private CheckBox testRunCheckBox;

  @FXML
  private ProgressBar testRunProgressBar;

  @FXML
  private ProgressBar storyProgressBar;

  @FXML
  private ProgressBar testScenarioProgressBar;

  @FXML
  private ProgressBar actionStepProgressBar;

  @FXML
  private Button logOutBtn;

  /**
   * The absolute path chosen in the save dialog; it is null until the user browses.
   */
  private String path;

  /**
   * Only the file name, such as "report.xlsx". exportBtnHandler splits it, so browsing must happen
   * first, which the disabled export button enforces.
   */
  private String filename;

  /**
   * Under the key DEFAULT_PATH_SELECT it keeps the last chosen folder across runs.
   */
  Preferences pref = Preferences.userRoot();

  @SuppressWarnings("unchecked")
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    Tooltip tooltip = new Tooltip();
    tooltip.setText("Empty JQL will export issues of whole project");
    infoIcon.setTooltip(tooltip);
    // Export stays disabled until browzeBtnHAndler has a path.
    exportBtn.setDisable(true);
    MyLogger.debug("Entry :: ProjectSelectionControlerClass");
    ObservableList<ProjectDetails> projects = FXCollections.observableArrayList();
    // Index 0 is the placeholder. exportBtnHandler rejects a selection whose text is "Select
    // Project".
    projects = FXCollections.observableArrayList(new ProjectDetails("Select Project"));
    projects.addAll(UserManager.getUserProjectList());
    // An empty project list is only logged, and the box then holds the placeholder alone.
    if (UserManager.getUserProjectList().length == 0) {
      MyLogger.info("Unable to fetch project list ");
    } else {
      MyLogger.info("Project list fetched ");
    }
    projectChoiceBox.setItems(projects);

    projectChoiceBox.getSelectionModel().select(0);
    new ComboBoxAutoComplete<>((projectChoiceBox));
  }

  @FXML
  public void logOutBtnHandler() {
    MyLogger.debug("ExportController :-- logOutBtnHandler Entry");
    // The wait cursor is reset both after the new screen loads and when loading throws
    // IOException.
    logOutBtn.getScene().setCursor(Cursor.WAIT);
    // The session is ended before the selection screen is built.
    new Authenticator().killSession();

    try {
      ImportExportSelectionController iesc = new ImportExportSelectionController();
      // The controller is set on the loader before load(), because it is not created from the
      // FXML.
      FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
      fxmlLoader.setController(iesc);

      Parent root = fxmlLoader.load();
      Scene scene = new Scene(root);
      SetScreen setscreen = new SetScreen();
      setscreen.launchscreen(scene);
      logOutBtn.getScene().setCursor(Cursor.DEFAULT);
      MyLogger.debug("ExportController :-- logOutBtnHandler Exit");
    }

    catch (IOException e) {
      MyLogger.debug("ExportController :-- logOutBtnHandler Exception");
      e.printStackTrace();
      logOutBtn.getScene().setCursor(Cursor.DEFAULT);
    }
  }

  @FXML
  public void projectChoiceBoxHandler() {
  }

  @FXML
  public void exportBtnHandler() throws Exception {
    MyLogger.debug("ExportController :-- exportBtnHandler Entry");

    System.out.println(filename);
    // The extension is the text after the last dot, so "report.xlsx" gives "xlsx". A name without
    // a dot yields the whole name and fails the check below.
    String[] filenameSplit = filename.split("\\.");
    String extention = filenameSplit[filenameSplit.length - 1];
    // The button stays disabled while the export runs, and every showAlert call enables it again.
    exportBtn.setDisable(true);
    exportBtn.getScene().setCursor(Cursor.DEFAULT);

    MyLogger.info("path :" + path);
    MyLogger.debug("project name value " + projectChoiceBox.getValue());

    String jql = jqlTextField.getText();

    // Checks run in order: project, then path, then extension. The first failure shows an alert
    // and stops the export.
    if ((projectChoiceBox.getValue()).toString().equals("Select Project")) {
      showAlert("Invalid Project Selected .", "[Invalid Project Selected]", "Please provide valid project name");
    } else if (pathLabel.getText() == "") {
      showAlert("Invalid path .", "[Missing Path]", "Please provide valid path");
    } else if (!extention.equals("xlsx")) {
      showAlert("Invalid File Selected .", "[Invalid File Selected]", "Please provide valid File name");
    } else {
      String projectKey = projectChoiceBox.getSelectionModel().getSelectedItem().getKey();
      // Runs of spaces collapse to one. "status = Done" becomes "project = ABC  and (status =
      // Done)". "ORDER BY created" becomes "project = ABC ORDER BY created". "status = Done order
      // by created" is lowercased and split, giving "project = ABC AND (status = done ) order by
      // created".
      jql = jql.replaceAll("\\s{2,}", " ").trim();
      if (jql == null || jql.equals("")) {
        jql = "project = " + projectKey;
      } else {
        if (jql.toLowerCase().contains("order by")) {
          if (jql.toLowerCase().startsWith("order by")) {
            jql = "project = " + projectKey + " " + jql + "";
          } else {
            String[] part = jql.toLowerCase().split("order by");
            jql = "project = " + projectKey + " AND (" + part[0] + ") order by " + part[1];
          }
        } else {
          jql = "project = " + projectKey + "  and " + "(" + jql + ")";
        }
      }

      jql = Constants.getEncodedString(jql);

      // maxResults 0 returns only "total", which decides whether the export proceeds.
      HashMap requestParameter = new HashMap();
      requestParameter.put("startAt", "0");
      requestParameter.put("maxResults", "0");
      requestParameter.put("jql", jql);

      URI uri = Url.getJiraRequestUriOnly(Url.JIRA_REST_API_GET_ISSUE_DETAILS, null, requestParameter);
      RequestCreator requestCreator = new RequestCreator();
      Response response = requestCreator.sendGET(uri);

      // The alert shows the errorMessages entry parsed from the response's error message.
      if (!response.getIsSuccess()) {
        JSONObject responseObject = new JSONObject(response);
        response.setErrorMessage(responseObject.getString("errorMessage"));
        JSONObject jo = new JSONObject(response.getErrorMessage());
        showAlert(jo.get("errorMessages").toString(), "Invalid JQL", "Invalid JQL");
      } else {
        JSONObject respJSON = new JSONObject(response.getResponse());
        int total = respJSON.getInt("total");
        if (total == 0) {
          // This header makes showAlert use a warning instead of an error.
          showAlert("No data exist for given jql", "NO DATA FOUND", "NO DATA FOUND");
        } else {
          MyLogger.info("Project id " + projectChoiceBox.getSelectionModel().getSelectedItem().getId() + " selected");

          UserInfo userInfo = UserInfo.getInstance();

          ProjectDetails srcProjectDetails = null;
          // The project is looked up again by key on the source host, and its id is stored in
          // UserInfo.
          srcProjectDetails =
              new ProjectManager().getProjectByKey(Url.getSourceHost(), projectChoiceBox.getSelectionModel().getSelectedItem().getKey());
          String projectId = srcProjectDetails.getId();
          userInfo.setProjectId(projectId);

          try {
            MyLogger.debug(path);
            // If ExportToExcel cannot be created on this path, the file-in-use alert is shown
            // instead of the progress dialog.
            ExportToExcel exportToExcel = new ExportToExcel(path);
            ExportProcessDialogController exportProcessDialogController =
                new ExportProcessDialogController(path, projectId, exportToExcel, jql);
            ExportProcessDialogStage exportProcessDialogStage = new ExportProcessDialogStage();
            exportProcessDialogStage.setExportProcessDialogController(exportProcessDialogController);
            // The progress dialog is owned by the export button's window and gets the button
            // itself.
            exportProcessDialogStage.intiateProgressDialog(exportBtn.getScene().getWindow(), exportBtn);
            MyLogger.info("LOAD view/ExporterReport.fxml");
          } catch (Exception e) {
            MyLogger.error("Unable to create excel file", e);
            showAlert("Unable to create file", "File is being used by another process ",
                "The process cannot access the file because it is being used by another process");
          }
          MyLogger.info("Exit :: ProjectSelectionControlerClass");
        }
      }
    }
    MyLogger.debug("ExportController :-- exportBtnHandler Exit");
  }

  /**
   * Opens a save dialog limited to *.xlsx. It starts in the remembered folder if that folder still
   * exists, and suggests a name built from today's date in yyyy-MM-dd.
   */
  @FXML
  public void browzeBtnHAndler() {
    FileChooser chooser = new FileChooser();
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel doc(*.xlsx)", "*.xlsx"));
    String previous_path = pref.get("DEFAULT_PATH_SELECT", "");
    if (previous_path != null && !previous_path.isEmpty() && new File(previous_path).exists()) {
      chooser.setInitialDirectory(new File(previous_path));
    }
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    String exportFileName = "QTM" + "_" + df.format(new Date()) + "_" + "Export.xlsx";
    chooser.setInitialFileName(exportFileName);

    File selectedFile = chooser.showSaveDialog(null);

    // Cancelling returns null, so the earlier path, filename and label stay unchanged.
    if (selectedFile != null) {
      path = selectedFile.getAbsolutePath();
      pref.put("DEFAULT_PATH_SELECT", selectedFile.getParent());
      filename = selectedFile.getName();
      pathLabel.setText(filename + " *");
      Tooltip tooltip = new Tooltip();
      tooltip.setText(path);
      pathLabel.setTooltip(tooltip);
      MyLogger.info("Destination path selected " + path);
    }
    // Export is enabled whenever some path is known, including one kept from an earlier pick after
    // a cancel.
    if (path == null || path.equals("")) {

    } else {
      exportBtn.setDisable(false);
    }
  }

  /**
   * Shows a blocking error alert, or a warning when the header is "NO DATA FOUND", and re-enables
   * the export button once it is closed.
   */
  private void showAlert(String contentText, String title, String HeaderText) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    if (HeaderText.equals("NO DATA FOUND")) {
      alert.setAlertType(Alert.AlertType.WARNING);
    }
    alert.setContentText(contentText);
    alert.setTitle(title);
    alert.setHeaderText(HeaderText);
    alert.showAndWait();
    exportBtn.setDisable(false);
  }
}
