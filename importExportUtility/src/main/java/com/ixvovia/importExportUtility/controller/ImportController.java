/*
 * Drives a four-pane accordion wizard that imports issues from an Excel workbook into a chosen
 * Jira project. The user picks a file type and file, then a project, then maps spreadsheet columns
 * to Jira fields, then chooses reuse actions before the import dialog opens. The field
 * currentScreen (0 to 3) records which pane is open and steers backButtonAction. File reading,
 * custom-field fetching, sprint fetching and issue reuse run as background services, and their
 * success and failure handlers re-enable buttons and open the next pane. The file readers,
 * IssueMapping and CustomFieldGetService keep shared singleton state that the handlers refresh or
 * fill, so the order of the steps matters.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.manager.NonStandardReadFileManager;
import com.ixvovia.importExportUtility.manager.ProjectManager;
import com.ixvovia.importExportUtility.manager.ReadFileManager;
import com.ixvovia.importExportUtility.manager.UserManager;
import com.ixvovia.importExportUtility.model.CustomFields;
import com.ixvovia.importExportUtility.model.FileRowIssue;
import com.ixvovia.importExportUtility.model.IssueFieldMap;
import com.ixvovia.importExportUtility.model.IssueFieldSetting;
import com.ixvovia.importExportUtility.model.IssueTypes;
import com.ixvovia.importExportUtility.model.ProjectDetails;
import com.ixvovia.importExportUtility.services.CustomFieldGetService;
import com.ixvovia.importExportUtility.services.IssueReusabilityService;
import com.ixvovia.importExportUtility.services.PriorityFetchingService;
import com.ixvovia.importExportUtility.services.ReadImportFileService;
import com.ixvovia.importExportUtility.services.SprintFetchingService;
import com.ixvovia.importExportUtility.stages.ImportProcessDialogStage;
import com.ixvovia.importExportUtility.utils.Authenticator;
import com.ixvovia.importExportUtility.utils.ComboBoxAutoComplete;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.IssueMapping;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.Preference;
import com.ixvovia.importExportUtility.utils.SetScreen;
import com.ixvovia.importExportUtility.utils.Url;
import com.ixvovia.importExportUtility.utils.permissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONObject;

public class ImportController implements Initializable 
{			
	/**
	 * Set in initialize to the controller that was created last, so other code can reach the live
	 * wizard without holding a reference.
	 */
	public static ImportController instance;
	
	@FXML
	public ComboBox<ProjectDetails> projectChoice;
	@FXML
	public ComboBox<String> cbStory;
	@FXML
	public ComboBox<String> cbTestScenario;
	@FXML
	public ComboBox<String> cbTestCase;
	@FXML
	public ComboBox<String> cbTestRun;
	@FXML
	public ComboBox<String> ssCombobox;
	@FXML
	public ProgressIndicator fileProcessBar;
	@FXML
	public ProgressBar reuseProgressBar;
	@FXML
	public ProgressBar externalFileReadProgressBar;
	@FXML
	public Label lblFileStatus;
	@FXML
	public Label ssLabel;
	
	@FXML
	Button btnChooseFile;
	@FXML
	Button btnimport;
	@FXML
	Button logoutButton;
	@FXML
	Button backbtn;
	@FXML
	Button beingStart;
	@FXML
	Button reuseButton;
	@FXML
	Button prev1;
	@FXML
	Button prev2;
	@FXML
	Button prev3;
	@FXML
	TextArea errorArea;
	@FXML
	Accordion accordionPane;
	@FXML
	TitledPane selectFileTypePane;
	@FXML
	TitledPane selectProject;
	@FXML
	TitledPane fieldMapping;
	@FXML
	TitledPane reuseIssues;
	@FXML
	public TableView<IssueFieldSetting> fieldMapTable;
	@FXML
	TableColumn<IssueFieldSetting, String> columnName_fm;
	@FXML
	TableColumn<IssueFieldSetting, String> issueField_fm;
	@FXML
	GridPane reuseGridPane;
	@FXML
	RadioButton isStandardFile;
	@FXML
	Hyperlink autoMap;
	
	/**
	 * Holds the last folder a file was chosen from, under the key DEFAULT_PATH_SELECT, so the next
	 * chooser opens there.
	 */
	Preferences pref = Preferences.userRoot();
	private ObservableList<ProjectDetails> projects;
	/**
	 * Title of a placeholder project at index 0 of the project list; StartImport compares the
	 * selected key with it to tell that no real project is chosen.
	 */
	private String projectChoiceTitle = "Please select Project";
	ReadFileManager readFileManager = ReadFileManager.getInstance();
	NonStandardReadFileManager nonStandardReadFileManager = NonStandardReadFileManager.getInstance();
	public ProjectDetails srcProjectDetails = null;
	/**
	 * True once a file has been picked and handed to a reader; cleared by resetFrame, by a
	 * file-type toggle and by the empty-file and bad-header paths in StartImport.
	 */
	Boolean fileChoose=false;
	/**
	 * Marker entry for a column left unmapped; it is the first entry of every mapping combo, and
	 * beingStart skips rows that hold it.
	 */
	private String doNotMap = Constants.defaultCustomFieldMapValue;
	/**
	 * Open pane: 0 file type, 1 project, 2 field mapping, 3 reuse; each expand helper sets it and
	 * backButtonAction reads it.
	 */
	short currentScreen = 0;
	/**
	 * Affected-version values gathered from the mapped column; they are added to IssueMapping just
	 * before the import dialog starts.
	 */
	HashSet<String> collectedAffectsVersion = new HashSet<String>();	
	/**
	 * Rows of the field-mapping table, one per custom header in the file; built by addDataInTable
	 * and read by autoMapEvent and beingStart.
	 */
	private ObservableList<IssueFieldSetting> fieldMapData ;
	/**
	 * Service kept in a field so beingStart's nested handlers can call collectAffactedVersion on
	 * the same instance after it reads the file.
	 */
	private ReadImportFileService importFileService;
	/**
	 * Column of the first field mapped to the affected-version field, or -1 when none is mapped;
	 * beingStart resets it on each run.
	 */
	int affactedVersionColNo = -1;
	
	/**
	 * Builds the project list with the placeholder first, shows only the file-type pane as
	 * enabled, sets up the reuse combos and starts fetching priorities in the background.
	 */
	@Override
	public void initialize(java.net.URL location,ResourceBundle resources)
	{
		instance = this;
		errorArea.setVisible(false);
		currentScreen = 0;
		// Index 0 is the placeholder, so selecting 0 here and in the reset paths means no project
		// is chosen.
		projects = FXCollections.observableArrayList(new ProjectDetails(projectChoiceTitle));
		projects.addAll(UserManager.getUserProjectList());
		projectChoice.setItems(projects);
		projectChoice.getSelectionModel().select(0);
		new ComboBoxAutoComplete<ProjectDetails>(projectChoice);
		fileProcessBar.setVisible(false);
		Tooltip tooltip = new Tooltip();
		tooltip.setText("Choose Excel File To Import");
		btnChooseFile.setTooltip(tooltip);
		accordionPane.setExpandedPane(selectFileTypePane);
		// Later panes stay disabled until the expand helpers unlock them one at a time.
		selectProject.setDisable(true);
		fieldMapping.setDisable(true);
		reuseIssues.setDisable(true);
		fieldMapTable.setPlaceholder(new Label("Field Mapping is not Required,proceed start Import."));
		fieldMapTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		initReuseTable();
		// The sheet box is unlocked only after a non-standard file has been read in chooseFile.
		ssCombobox.setDisable(true);
		ssCombobox.setPromptText("Please Select Sheet");
		// Runs in the background; nothing in this controller waits for its result.
		PriorityFetchingService priorityFetchingService=new PriorityFetchingService();
		priorityFetchingService.start();		
	}
	
	/**
	 * Each issue type defaults to the create action; Test Run offers only create and override.
	 * startReusing treats all four set to create as a request to skip reuse.
	 */
	private void initReuseTable()
	{
	    cbStory.getItems().addAll(Constants.create, Constants.append, Constants.override);
	    cbStory.getSelectionModel().selectFirst();
	    cbTestScenario.getItems().addAll(Constants.create, Constants.append, Constants.override);
	    cbTestScenario.getSelectionModel().selectFirst();
	    cbTestCase.getItems().addAll(Constants.create, Constants.append, Constants.override);
	    cbTestCase.getSelectionModel().selectFirst();
	    cbTestRun.getItems().addAll(Constants.create, Constants.override);
	    cbTestRun.getSelectionModel().selectFirst();
		reuseGridPane.setGridLinesVisible(false);
	}
	
	/**
	 * Lets the user pick an .xlsx file, loads it into the reader for the chosen file type, and
	 * then either parses it in the background (standard) or lists its sheets (non-standard).
	 */
	@FXML
	protected void chooseFile(ActionEvent event)
	{
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
		String path = pref.get("DEFAULT_PATH_SELECT", "");
		// The remembered folder is used only if it still exists, since setting a missing initial
		// directory makes the chooser fail to open.
		if(path != null && !path.isEmpty() && new File(path).exists())
			chooser.setInitialDirectory(new File(path));
		// Blocks navigation while the modal chooser is open; the buttons come back when it closes,
		// even on cancel.
		btnimport.setDisable(true);
		prev1.setDisable(true);
		final File selectedFile = chooser.showOpenDialog(null);
		btnimport.setDisable(false);
		prev1.setDisable(false);
		if(selectedFile != null)
		{
			try
			{
				// Saves the parent folder so the next chooser starts in the same place.
				pref.put("DEFAULT_PATH_SELECT", selectedFile.getParent());
				lblFileStatus.setText(selectedFile.getName());
				Tooltip tooltip = new Tooltip();
				tooltip.setText(selectedFile.getPath());
				lblFileStatus.setTooltip(tooltip);
				fileChoose=true;
				// Each reader singleton is refreshed first so no data from an earlier file
				// remains, then it is given a stream of the new file.
				if(isStandardFile.isSelected())
	            {
					ReadFileManager.refreshInstance();
					readFileManager = ReadFileManager.getInstance();
					FileInputStream fis = new FileInputStream(selectedFile.getAbsolutePath());
					readFileManager.initReadfile(fis);
	            }else
	            {
	            	NonStandardReadFileManager.refreshInstance();
	            	nonStandardReadFileManager = NonStandardReadFileManager.getInstance();
					FileInputStream fis = new FileInputStream(selectedFile.getAbsolutePath());
					nonStandardReadFileManager.initReadfile(fis);
	            }
				btnimport.setDisable(false);
				prev1.setDisable(false);
				// Issue mapping is reset because the new file's rows replace whatever was
				// collected before.
				IssueMapping.refreshInstance();	
				// Standard files are parsed right away; non-standard files are only listed by
				// sheet, and parsing waits until the columns are mapped in beingStart.
				if(isStandardFile.isSelected())
					{
					 	btnChooseFile.setDisable(true);
						btnimport.setDisable(true);
						prev1.setDisable(true);
					 	lblFileStatus.setVisible(false);
						fileProcessBar.setVisible(true);
						// This local service shadows the importFileService field, which is used
						// only in beingStart.
						ReadImportFileService importFileService = new ReadImportFileService(isStandardFile.isSelected());
						importFileService.setOnSucceeded(new EventHandler<WorkerStateEvent>()
						{
							public void handle(WorkerStateEvent event)
							{
								// On success the Next button is re-enabled and relabelled, and the
								// status label is shown again in place of the spinner.
								errorArea.setVisible(false);
								btnChooseFile.setDisable(false);
								btnimport.setDisable(false);
								prev1.setDisable(false);
								btnimport.setText("Next");
								fileProcessBar.setVisible(false);
								lblFileStatus.setVisible(true);
								System.out.println("Success");
							}
						});
						importFileService.setOnFailed(new EventHandler<WorkerStateEvent>()
						{
							public void handle(WorkerStateEvent event) 
							{
								// Logs the service's exception and gives the file controls back,
								// with the error area showing the service's last message.
								MyLogger.error("Failed in reading file for import"+event.getSource().getException().getMessage(),event.getSource().getException());
								btnChooseFile.setDisable(false);
								fileProcessBar.setVisible(false);
								lblFileStatus.setText("File To Import");
								lblFileStatus.setVisible(true);
								errorArea.setVisible(true);
								prev1.setDisable(false);
								showAlert("Please Check List of Required Detail.", "File Reading Error.", "Required Supported File.");
							}
						});
						// The error area and spinner are bound to the service, so its
						// updateMessage and updateProgress calls appear live.
						errorArea.textProperty().bind(importFileService.messageProperty());
						fileProcessBar.progressProperty().bind(importFileService.progressProperty());
						importFileService.start();
					}else
					{
						// The sheet list is loaded and its first sheet selected; StartImport later
						// reads the selected sheet name.
						ssCombobox.setDisable(false);
						ssCombobox.setItems(FXCollections.observableArrayList(nonStandardReadFileManager.getAllSheetsName()));
						ssCombobox.getSelectionModel().select(0);
					}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Drops the loaded standard-file data and returns the project choice to the placeholder.
	 */
	@FXML
	protected void okButtonClick(ActionEvent event)
	{
		ReadFileManager.refreshInstance();
		readFileManager = ReadFileManager.getInstance();
		projectChoice.getSelectionModel().select(0);
		btnChooseFile.setText("Choose File");
	}	
	/**
	 * Ends the Jira session, logs it, and replaces the scene with the import/export selection
	 * screen; the wait cursor is cleared on both the success and the IOException path.
	 */
	@FXML
	protected void logoutButtonClick(ActionEvent event)
	{	
		logoutButton.getScene().setCursor(Cursor.WAIT);
		Authenticator auth = new Authenticator();
		auth.killSession();	
		LogManager.getInstance().writeData("Logout Successfully");
		try 
		{
			ImportExportSelectionController iesc = new ImportExportSelectionController();
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
			fxmlLoader.setController(iesc);
			Parent root = fxmlLoader.load();
			Scene scene = new Scene(root);
			SetScreen setscreen = new SetScreen();		
			setscreen.launchscreen(scene);
			logoutButton.getScene().setCursor(Cursor.DEFAULT);
		}catch (IOException e) 
		{
			e.printStackTrace();
			logoutButton.getScene().setCursor(Cursor.DEFAULT);
		}
	}
	/**
	 * Moves to the project pane and clears the chosen project and the sheet list; the reader for
	 * the selected file type is refreshed.
	 */
	@FXML
	protected void nextButtonP1(ActionEvent event)
	{
		projectSelectionExpandPane();
		lblFileStatus.setText("File To Import");
		projectChoice.getSelectionModel().select(0);	
		ssCombobox.setItems(FXCollections.observableArrayList());
		if(isStandardFile.isSelected())
		{
			ReadFileManager.refreshInstance();
		}else
		{
			ssCombobox.setDisable(true);
			NonStandardReadFileManager.refreshInstance();
		}
	}	
	/**
	 * Opens the project pane, locks every other pane and sets currentScreen to 1.
	 */
	private void projectSelectionExpandPane()
	{
		accordionPane.setExpandedPane(selectProject);
		selectFileTypePane.setDisable(true);
		selectProject.setDisable(false);
		fieldMapping.setDisable(true);
		reuseIssues.setDisable(true);
		ssCombobox.setItems(FXCollections.observableArrayList());
		currentScreen=1;
		errorArea.setVisible(false);
	}
	/**
	 * Clears every mapping, then maps each row whose column header matches a key of the fetched
	 * Jira field map to that field's name. For example, a header that equals a key in the map gets
	 * the field stored under that key, and other rows stay unmapped.
	 */
	@FXML
	protected void autoMapEvent(ActionEvent event)
	{
		autoMap.setDisable(true);
		beingStart.setDisable(true);
		prev2.setDisable(true);
		beingStart.getScene().setCursor(Cursor.WAIT);
		prev2.getScene().setCursor(Cursor.WAIT);
		// Setting the cell factory again makes the table rebuild its cells, so each combo shows
		// the new row values.
		issueField_fm.setCellFactory(new Callback<TableColumn<IssueFieldSetting, String>, TableCell<IssueFieldSetting, String>>() {
			@Override
			public TableCell<IssueFieldSetting, String> call(TableColumn<IssueFieldSetting, String> column) {
				return new AddChoiceBoxTableCell<>();
			}
		});
		// The first pass clears all rows so earlier manual choices do not mix with the automatic
		// ones.
		for(IssueFieldSetting issueFieldSetting: fieldMapData)
		{
			issueFieldSetting.setIssueField(null);
		}
		for(IssueFieldSetting issueFieldSetting: fieldMapData)
		{
			CustomFields field = CustomFieldGetService.getJiraCustomFields().get(issueFieldSetting.getColumnValue());
			if(field != null)
				issueFieldSetting.setIssueField(field.getName());
		}
		fieldMapTable.setItems(fieldMapData);
		fieldMapTable.refresh();
		beingStart.getScene().setCursor(Cursor.DEFAULT);
		prev2.getScene().setCursor(Cursor.DEFAULT);
		autoMap.setDisable(false);
		beingStart.setDisable(false);
		prev2.setDisable(false);
		// Returns the link to its unvisited look so it can be clicked again with no visual change.
		autoMap.setVisited(false);
	}	
	/**
	 * Checks the choices in order: a project, a file, sheet headers for non-standard files, a
	 * non-zero row count, permissions, QTM issue types in the project, every file issue type
	 * present in the project, and no sub-task. Only then does it fetch the Jira custom fields in
	 * the background. Each failed check shows an alert and gives the buttons back.
	 */
	@FXML
	protected void StartImport(ActionEvent event)
	{	
		btnimport.setDisable(true);
		prev1.setDisable(true);
		btnimport.getScene().setCursor(Cursor.WAIT);
		prev1.getScene().setCursor(Cursor.WAIT);
		try 
		{
				// The placeholder at index 0 has the sentinel title as its key.
				if(!projectChoice.getSelectionModel().getSelectedItem().getKey().equals(projectChoiceTitle))
				{
					if(fileChoose)
					{
						int rowCount = 0;
						if(isStandardFile.isSelected())
						{
							rowCount=readFileManager.getIssueRowCount();
						}else 
						{
							// For non-standard files the chosen sheet is read here, so the row
							// count and the header check both use that sheet.
							nonStandardReadFileManager.readMetadata(ssCombobox.getSelectionModel().getSelectedItem());
							rowCount = nonStandardReadFileManager.getIssueRowCount();
							String errorMessage = nonStandardReadFileManager.checkFileHeaders();
							// A header error resets the file choice completely, so the user must
							// pick a file again.
							if(errorMessage != null)
							{
								showAlert(errorMessage, "Invalid File", "Invalid File");	
								btnimport.setDisable(false);
								prev1.setDisable(false);
								btnimport.getScene().setCursor(Cursor.DEFAULT);
								prev1.getScene().setCursor(Cursor.DEFAULT);
								lblFileStatus.setText("File To Import");
								NonStandardReadFileManager.refreshInstance();
								ssCombobox.setDisable(true);
								ssCombobox.setItems(FXCollections.observableArrayList());
								fileChoose=false;
								return;
							}
						}
						// Zero rows clears both readers and the file choice before the alert.
						if(rowCount!=0)
						{
							permissionChecker checker = new permissionChecker();
							// Going by the alerts below, index 0 is the create-issue permission
							// and index 1 the admin permission.
							boolean[] permissions = checker.checkAdminPermissionOnProject
													(projectChoice.getSelectionModel().getSelectedItem().getKey());
							if(!permissions[0] || !permissions[1])
							{
								Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
								Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
								stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("icons/Title_logo.png")));
								// Without create permission the import cannot go on; the alert
								// offers only OK, and closing it ends the method.
								if(!(permissions[0]))
								{
									alert.setTitle("ERROR");
									alert.setAlertType(Alert.AlertType.ERROR);
									alert.setHeaderText("Jira User does not have Create Issue permission");
									alert.setContentText("The import process will not able to create issues");
									ButtonType buttonTypeOk = new ButtonType("OK");
									alert.getButtonTypes().setAll(buttonTypeOk);
									Optional<ButtonType> result = alert.showAndWait();
									if(result.get() != null)
									{
										enableImportButton();
										return;
									}									
								}
								// With create permission but no admin permission, the import goes
								// on only if YES is pressed.
								alert.setTitle("WARNING");
								alert.setHeaderText("Jira user does not have Admin permission.");
								alert.setContentText("The import process will not able to create components and versions with issue.\n\n"
										+"Do you want to continue?");						
								ButtonType buttonTypeYes = new ButtonType("YES");
								ButtonType buttonTypeNo = new ButtonType("NO");
								alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
								Optional<ButtonType> result = alert.showAndWait();
								if(result.get() != buttonTypeYes)
								{
									enableImportButton();
									return;
								}	
							}
							// The project is fetched again by key, with its issue types; the reuse
							// and sprint services later use this stored copy.
							this.srcProjectDetails = new ProjectManager().getProjectByKey(Url.getSourceHost(),
									projectChoice.getSelectionModel().getSelectedItem().getKey());					
							IssueTypes[] types = this.srcProjectDetails.getIssueTypes();
					
							//check for required issue type of QTM
							int counter = 0;
							// Counts project issue types whose name matches one of the four QTM
							// constants, ignoring case; the next check goes on only when the count
							// is exactly three.
							for(IssueTypes type:types)
							{
								if(type.getName().equalsIgnoreCase(Constants.TYPE_ACTION_STEP) || type.getName().equalsIgnoreCase(Constants.TYPE_TEST_CASE)
										|| type.getName().equalsIgnoreCase(Constants.TYPE_TEST_SCENARIO) || type.getName().equalsIgnoreCase(Constants.TYPE_TEST_RUN))
									counter++;	
							}
							if(counter != 3)
							{
								enableImportButton();
								showAlert("Test Case, Test Scenario and Test Run issue types should be associated with selected project.", "IssueTypes.", "QTM IssueTypes Association Problem.");
							}else
							{	
								// Every issue type read from the file must match a project type,
								// ignoring case. A match records the project's own spelling in
								// IssueMapping, and step-unit keys pass without a match.
								Boolean allTypesFound = true;
								HashSet<String> fileIssueTypes = IssueMapping.getInstance().getIssueTypes();
								Iterator<String> issueTypeIterator = fileIssueTypes.iterator();
								String key = null;
								String notSupportTypes="";
								Boolean subTaskFound = false;
								while(issueTypeIterator.hasNext())
								{
									key = issueTypeIterator.next();
									Boolean found = false;
									for(IssueTypes type:types)
									{
										// The step-unit check sits inside the loop, so it ends the
										// search on the first project type it meets.
										if(key.equalsIgnoreCase(Constants.TYPE_STEP_UNIT))
										{
											found = true;
											break;
										}
										// A sub-task key that also exists in the project is still
										// recorded here, and it blocks the import below.
										if(key.equalsIgnoreCase(Constants.TYPE_SUB_TASK))
										{
											subTaskFound = true;
										}
										if(key.equalsIgnoreCase(type.getName()))
										{
											IssueMapping.getInstance().setIssueTypeValues(key, type.getName());
											found = true;
											break;
										}
									}
									if(found==false)
									{
										allTypesFound = false;
										// Each entry adds " key , ". For keys A and B the result
										// is " A ,  B , ", which becomes " A ,  B " once the
										// alert drops the last two characters.
										notSupportTypes = notSupportTypes+ " "+ key +" , ";
									}
								}
								// Sub-tasks are checked only after all types are found, so a
								// missing type is reported first.
								if(allTypesFound)
								{
									if(subTaskFound)
									{
										enableImportButton();
										showAlert("Found Sub-Task in File that Not allow to import.", "Change Issue Type", "Sub-task change required.");
									}else
									{
										// The shared field map is cleared so the service refills
										// it for this project; handlers are attached after start,
										// which works because the service posts its state events
										// to the JavaFX thread, and that thread is still busy
										// running this method.
										CustomFieldGetService customFieldGetService =  new CustomFieldGetService(isStandardFile.isSelected());
										CustomFieldGetService.getJiraCustomFields().clear();
										customFieldGetService.start();
										btnimport.setDisable(true);
										prev1.setDisable(true);
										customFieldGetService.setOnSucceeded(new EventHandler<WorkerStateEvent>()
										{
											@Override
											public void handle(WorkerStateEvent event) 
											{
												issueField_fm.setCellFactory(new Callback<TableColumn<IssueFieldSetting, String>, TableCell<IssueFieldSetting, String>>() {
													@Override
													public TableCell<IssueFieldSetting, String> call(TableColumn<IssueFieldSetting, String> column) {
														return new AddChoiceBoxTableCell<>();
													}
												});
												selectProject.setDisable(true);
												btnimport.setDisable(false);
												prev1.setDisable(false);
												// A standard file with no custom header columns
												// skips the mapping pane; a non-standard file always
												// needs it, since beingStart requires summary and
												// issue type to be mapped there.
												if(isStandardFile.isSelected())
												{
													if(readFileManager.getCustomHeader().size() > 0)
														checkForCustomFields(false);
													else
														issueReuseExpandPane();
												}else
												{
													checkForCustomFields(false);
												}
											}
										});
										// A failed field fetch only re-enables the buttons; no
										// message is shown.
										customFieldGetService.setOnFailed(new EventHandler<WorkerStateEvent>()
										{
											@Override
											public void handle(WorkerStateEvent event) 
											{
												btnimport.setDisable(false);
												prev1.setDisable(false);
											}
										});
									}
								}else
								{
									enableImportButton();
									// The last two characters, a trailing comma and space, are cut
									// off; notSupportTypes is not empty here because allTypesFound
									// is false only after an append.
									showAlert("Issue Types - "+notSupportTypes.substring(0, notSupportTypes.length()-2)+" not in Jira Project.", "Create a New Issue Type","Issue Type Required in Jira Project.");
								}
							}
						}else
						{
							enableImportButton();
							lblFileStatus.setText("File To Import");
							NonStandardReadFileManager.refreshInstance();
							ReadFileManager.refreshInstance();
							ssCombobox.setItems(FXCollections.observableArrayList());
							fileChoose=false;
							showAlert("No Data In Selected File.", "Choose Another File", "No Data To Import.");
						}
					}else
					{
						enableImportButton();
						showAlert("Please Choose Import File", "Choose File", "Required File To Import");
					}					
				}else
				{
					enableImportButton();
					showAlert("Please Select Destination Project.", "Select Project","Required Project Selection");
				}
		} catch (Exception e)
		{
			enableImportButton();
			MyLogger.error("Error", e);
		}
		// The cursor is reset even when a background fetch is still running; the buttons stay
		// disabled until its handler runs.
		btnimport.getScene().setCursor(Cursor.DEFAULT);
		prev1.getScene().setCursor(Cursor.DEFAULT);
	}
	
	/**
	 * Restores the default cursor and unlocks Next and Previous on the first two panes.
	 */
	private void enableImportButton()
	{
		btnimport.getScene().setCursor(Cursor.DEFAULT);
		btnimport.setDisable(false);
		prev1.getScene().setCursor(Cursor.DEFAULT);
		prev1.setDisable(false);
		
	}
	
	/**
	 * Returns the wizard's file and project choice to empty, so a new file must be picked before
	 * StartImport passes.
	 */
	public void resetFrame()
	{
		projectChoice.getSelectionModel().select(0);
		lblFileStatus.setText("File To Import");
		fileChoose=false;
	}
	
	/**
	 * Modal error alert; note the order of the parameters: content, then title, then header.
	 */
	private void showAlert(String contentText,String title,String headerText)
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setContentText(contentText);
		alert.setTitle(title);
		alert.setHeaderText(headerText);
		alert.showAndWait();
	}
	
	/**
	 * Goes back one pane based on currentScreen. From reuse (3), it returns to mapping only if the
	 * file has custom headers. Otherwise it drops to 2 and calls itself, which opens the project
	 * pane and ends at currentScreen 1.
	 */
	@FXML
	protected void backButtonAction(ActionEvent event)
	{
		//from project screen
		if(currentScreen == 1)
		{
			fileTypeSelectionExpandPane();
		}else if(currentScreen == 2)
		{
			//from File mapping screen
			accordionPane.setExpandedPane(selectProject);
			selectProject.setDisable(false);
			fieldMapping.setDisable(true);
			enableImportButton();
			reuseIssues.setDisable(true);
			// The bar is unbound before it is reset, because setting a bound property throws.
			reuseProgressBar.progressProperty().unbind();
			reuseProgressBar.setProgress(0);
			// Goes from 2 to 1, matching the project pane that was just opened.
			currentScreen--;
		}else if(currentScreen == 3)
		{
			//from reuse screen
			reuseProgressBar.progressProperty().unbind();
			reuseProgressBar.setProgress(0);
			List<String> fields;
			if(isStandardFile.isSelected())
				fields = ReadFileManager.getInstance().getCustomHeader();
			else
				fields = this.nonStandardReadFileManager.getCustomHeader();
			// checkForCustomFields(true) opens the mapping pane again and keeps the current rows,
			// without rebuilding them.
			if(fields.size() > 0)
				checkForCustomFields(true);
			else
			{
				currentScreen--;
				backButtonAction(event);
			}
		}
	}	
	/**
	 * If all four actions are create, no lookup of existing issues is needed, and the import
	 * dialog opens at once. Otherwise IssueReusabilityService first resolves existing issues using
	 * the per-type actions, and then the dialog opens.
	 */
	@FXML
	protected void startReusing(ActionEvent event)
	{
		//checking Default Values
		if(cbStory.getSelectionModel().getSelectedItem().equals(Constants.create) && cbTestScenario.getSelectionModel().getSelectedItem().equals(Constants.create) && 
				cbTestCase.getSelectionModel().getSelectedItem().equals(Constants.create) && cbTestRun.getSelectionModel().getSelectedItem().equals(Constants.create))
		{	
			reuseIssues.getScene().setCursor(Cursor.WAIT);
			prev3.getScene().setCursor(Cursor.WAIT);
			reuseButton.setVisible(false);
			prev3.setVisible(false);
			IssueMapping issueMapping = IssueMapping.getInstance();
			Map<String, FileRowIssue> issueCollection = issueMapping.getIssueCollectionMap();
			// Clearing the Jira id and key on every row makes each one count as a new issue, even
			// if an earlier reuse run had linked it.
			for(String key : issueCollection.keySet())
			{
				FileRowIssue issueobj=issueCollection.get(key);
				issueobj.setJiraIssueId(null);
				issueobj.setJiraIssueKey(null);
			}
			reuseButton.setVisible(true);
			prev3.setVisible(true);
			reuseIssues.getScene().setCursor(Cursor.DEFAULT);
			prev3.getScene().setCursor(Cursor.DEFAULT);					
			try 
			{
				// The affected versions gathered in beingStart are added to IssueMapping before
				// the import dialog reads it.
				IssueMapping.getInstance().getaffectsVersion().addAll(collectedAffectsVersion);
				ImportProcessDialogStage importProcessDialogStage = new ImportProcessDialogStage(isStandardFile.isSelected());
				importProcessDialogStage.intiateProgressDialog(btnimport.getScene().getWindow(),btnimport);
			} catch (IOException e) 
			{
				beingStart.setDisable(false);
				prev2.setDisable(false);
				MyLogger.error("Error",e);
			}		
		}else
		{
			// Keys are the issue-type constants and values are the chosen actions, for example
			// Test Run to override.
			HashMap<String, String> issueTypeReuseActionMap = new HashMap<String, String>();
			issueTypeReuseActionMap.put(Constants.TYPE_STORY, cbStory.getSelectionModel().getSelectedItem());
			issueTypeReuseActionMap.put(Constants.TYPE_TEST_SCENARIO, cbTestScenario.getSelectionModel().getSelectedItem());
			issueTypeReuseActionMap.put(Constants.TYPE_TEST_CASE, cbTestCase.getSelectionModel().getSelectedItem());
			issueTypeReuseActionMap.put(Constants.TYPE_TEST_RUN, cbTestRun.getSelectionModel().getSelectedItem());

			IssueReusabilityService issueReusabilityService = new IssueReusabilityService(issueTypeReuseActionMap);
			issueReusabilityService.setSrcProjectDetails(srcProjectDetails);
			// The bar is bound here; backButtonAction unbinds and resets it when the user goes
			// back from this pane.
			reuseProgressBar.progressProperty().bind(issueReusabilityService.progressProperty());
			reuseProgressBar.setVisible(true);
			reuseButton.setVisible(false);
			prev3.setVisible(false);
			// Logout is blocked while the service runs; both handlers unlock it again.
			logoutButton.setDisable(true);
			issueReusabilityService.start();
			issueReusabilityService.setOnSucceeded(new EventHandler<WorkerStateEvent>()
			{
				@Override
				public void handle(WorkerStateEvent event) 
				{
					reuseProgressBar.setVisible(false);
					logoutButton.setDisable(false);
					try 
					{
						IssueMapping.getInstance().getaffectsVersion().addAll(collectedAffectsVersion);
						ImportProcessDialogStage importProcessDialogStage = new ImportProcessDialogStage(isStandardFile.isSelected());
						importProcessDialogStage.intiateProgressDialog(btnimport.getScene().getWindow(),btnimport);
					} catch (IOException e) 
					{
						beingStart.setDisable(false);
						prev2.setDisable(false);
						MyLogger.error("Error",e);
					}
				}
			});
			// On failure the reuse controls come back so the user can change the actions and try
			// again.
			issueReusabilityService.setOnFailed(new EventHandler<WorkerStateEvent>()
			{
				@Override
				public void handle(WorkerStateEvent event) 
				{
					reuseProgressBar.setVisible(false);
					reuseButton.setVisible(true);
					prev3.setVisible(true);
					logoutButton.setDisable(false);
				}
			});	
		}
	}
	
	/**
	 * Opens the reuse pane with its button and Previous shown and enabled, locks every other pane
	 * and sets currentScreen to 3.
	 */
	private void issueReuseExpandPane()
	{
		accordionPane.setExpandedPane(reuseIssues);
		selectFileTypePane.setDisable(true);
		selectProject.setDisable(true);
		fieldMapping.setDisable(true);
		reuseIssues.setDisable(false);
		reuseProgressBar.setVisible(false);
		reuseButton.setVisible(true);
		reuseButton.setDisable(false);
		prev3.setVisible(true);
		prev3.setDisable(false);
		currentScreen=3;
	}	
	/**
	 * Opens the file-type pane, locks the rest, sets currentScreen to 0 and disables the sheet box
	 * until a new file is read.
	 */
	private void fileTypeSelectionExpandPane()
	{
		accordionPane.setExpandedPane(selectFileTypePane);
		selectFileTypePane.setDisable(false);
		selectProject.setDisable(true);
		fieldMapping.setDisable(true);
		reuseIssues.setDisable(true);
		currentScreen=0;
		ssCombobox.setDisable(true);
	}	
	/**
	 * Opens the mapping pane with Start and Previous enabled, sets currentScreen to 2 and hides
	 * the file-read bar.
	 */
	private void customFieldExpandPane()
	{
		accordionPane.setExpandedPane(fieldMapping);
		selectFileTypePane.setDisable(true);
		selectProject.setDisable(true);
		fieldMapping.setDisable(false);
		reuseIssues.setDisable(true);
		beingStart.setVisible(true);
		beingStart.setDisable(false);
		prev2.setVisible(true);
		prev2.setDisable(false);
		currentScreen=2;
		externalFileReadProgressBar.setVisible(false);
	}		
	/**
	 * Opens the mapping pane when the current reader has custom header columns, and the reuse pane
	 * otherwise. IssueFieldMap is sized to the header count before any rows are built. On a
	 * forward move the rows are rebuilt and any remembered mapping is applied; a back move keeps
	 * the rows the user already set.
	 */
	void checkForCustomFields(boolean isBackaction)
	{
		List<String> fields = null;
		
		if(this.isStandardFile.isSelected())
			fields = ReadFileManager.getInstance().getCustomHeader();
		else
			fields = this.nonStandardReadFileManager.getCustomHeader();
		
		if(fields.size() > 0)
		{
			this.customFieldExpandPane();
			this.enableImportButton();
			IssueFieldMap.getInstance().updateList(fields.size());
			
			if(!isBackaction)
			{
				addDataInTable(fields);
				// The remembered mapping is JSON from column header to Jira field name, written by
				// beingStart; Start and Previous stay locked while it is applied.
				if(Preference.getInstance().isRemembered())
				{
					prev2.setDisable(true);
					beingStart.setDisable(true);
					JSONObject jsonObject = null;
					String jsonString = Preference.getInstance().getPref(Constants.customFieldPref, null);
					if(jsonString != null)
						jsonObject = new JSONObject(jsonString);
					if(jsonObject != null)
					{
						for(IssueFieldSetting issueFieldSetting: fieldMapData)
						{
							try
							{
								// JSONObject.get throws for a header with no saved entry; the
								// catch logs it at info level and the row stays unmapped.
								String jiraField = (String) jsonObject.get(issueFieldSetting.getColumnValue());
								if(jiraField != null)
								{
									// A saved field is applied only if it is still in this
									// project's fetched field map.
									if(CustomFieldGetService.getJiraCustomFields().containsKey(jiraField))
									{
										issueFieldSetting.setIssueField(jiraField);
									}
								}
							}catch(Exception e)
							{
								MyLogger.info("Prefrence Not Saved for "+issueFieldSetting.getColumnValue());
							}
						}
					}
					fieldMapTable.refresh();
					prev2.setDisable(false);
					beingStart.setDisable(false);
				}
			}
		}else
		{
			this.issueReuseExpandPane();
		}		
	}
	/**
	 * Changing the file type discards the chosen file and its sheets, so a file must be picked
	 * again for the other reader.
	 */
	@FXML
	protected void isStandardFileEvent(ActionEvent event)
	{
		ssCombobox.setItems(FXCollections.observableArrayList());
		lblFileStatus.setText("File To Import");
		fileChoose=false;
	}
	/**
	 * Checks and records the column-to-field mapping, saves it when remembering is on, then
	 * fetches the project's sprints. When that succeeds, a non-standard file is read in the
	 * background and checked; a standard file only has its affected versions collected. Either way
	 * the reuse pane opens when everything passes.
	 */
	@FXML
	protected void beingStart(ActionEvent event)
	{
		beingStart.setDisable(true);
		prev2.setDisable(true);
		accordionPane.getScene().setCursor(Cursor.WAIT);
		System.out.println(fieldMapData);
		
		// Keys of this map are the names shown in the mapping combos, so each row's chosen value
		// looks up its field here.
		Map<String,CustomFields> allFields= CustomFieldGetService.getJiraCustomFields();
		nonStandardReadFileManager.refreshColHeaderMap();

		boolean isRemembered = Preference.getInstance().isRemembered();
		JSONObject jsonObj = new JSONObject();
		// Reset on each run so a column mapped on an earlier attempt does not carry over.
		affactedVersionColNo = -1;
		collectedAffectsVersion.clear();		
		if(!isStandardFile.isSelected())
		{
			// For non-standard files IssueMapping is rebuilt from scratch, since the file is read
			// only after this mapping.
			IssueMapping.refreshInstance();
			boolean isSummuryMapped = false;
			boolean isIssueTypeMapped = false;
			for(IssueFieldSetting issueFieldSetting:fieldMapData)
			{
				// Rows left empty or set to do-not-map are skipped.
				if(issueFieldSetting.getIssueField().isEmpty() || issueFieldSetting.getIssueField().equalsIgnoreCase(doNotMap) )
				{
					continue;
				}
				CustomFields selectedField =allFields.get(issueFieldSetting.getIssueField());
				if(selectedField.getName().equals(Constants.summary))
				{
					isSummuryMapped = true;
				}
				if(selectedField.getName().equals(Constants.issueType))
				{
					isIssueTypeMapped = true;
				}
				// The check stops as soon as both mandatory fields have been seen.
				if(isIssueTypeMapped&&isSummuryMapped)
				{
					break;
				}
			}
			if(!isIssueTypeMapped || !isSummuryMapped)
			{
				showAlert("Issue Type and Summary field are mandatory", "Field Mapping Error", "Field Mapping Error");
				beingStart.setDisable(false);
				prev2.setDisable(false);
				accordionPane.getScene().setCursor(Cursor.DEFAULT);
				return;
			}
			//populating all mapping.
			int colNo = 0;
			// colNo goes up for every row, skipped or not, so it stays equal to the row's column
			// position. For example, if row 0 is skipped and row 1 is mapped to summary, summary
			// is stored at column 1.
			for(IssueFieldSetting issueFieldSetting : fieldMapData)
			{	
				if(!issueFieldSetting.getIssueField().isEmpty() && !issueFieldSetting.getIssueField().equalsIgnoreCase(doNotMap) )
				{	
					CustomFields selectedField =allFields.get(issueFieldSetting.getIssueField());
					IssueMapping.getInstance().addIssueMappedCustomFields(issueFieldSetting.getColumnValue(), selectedField);
					nonStandardReadFileManager.putColHeaderMap(selectedField.getName(), colNo);
					
					if(isRemembered)
					{
						jsonObj.put(issueFieldSetting.getColumnValue(), selectedField.getName());
					}
					// Only the first column mapped to the affected-version field is recorded.
					if(affactedVersionColNo == -1 && selectedField.getName().equals(Constants.affectedVersion))
					{
						affactedVersionColNo = colNo;
					}
				}
				colNo++;						
			}
			if(isRemembered)
			{
				Preference.getInstance().putPref(Constants.customFieldPref,jsonObj.toString());
			}
			// Called once every mapped column has been added to the header map.
			nonStandardReadFileManager.saperateMap();
		}else
		{	
			// In a standard file, custom columns start at index 16 (column Q). Row 0 maps to column 16
			// and row 2 to column 18, counting skipped rows too.
			int colNo = 16;
			// Only the mapped custom fields are reset here; the issue data read in chooseFile
			// stays in IssueMapping.
			IssueMapping.getInstance().refreshIssueMappedCustomFields();
			for(IssueFieldSetting issueFieldSetting:fieldMapData)
			{
				//If no field is selected then skip it
				if(issueFieldSetting.getIssueField().isEmpty()|| issueFieldSetting.getIssueField().equalsIgnoreCase(doNotMap) )
				{				
				}else
				{
					// The standard branch skips rows with an empty block above, so colNo still
					// goes up for them.
					CustomFields selectedField =allFields.get(issueFieldSetting.getIssueField());
					IssueMapping.getInstance().addIssueMappedCustomFields(issueFieldSetting.getColumnValue(), selectedField);
					if(isRemembered)
					{
						jsonObj.put(issueFieldSetting.getColumnValue(), selectedField.getName());
					}
					if(affactedVersionColNo == -1 && selectedField.getName().equals(Constants.affectedVersion))
					{
						affactedVersionColNo = colNo;
					}
				}
				colNo++;
			}
			if(isRemembered)
			{
				Preference.getInstance().putPref(Constants.customFieldPref,jsonObj.toString());
			}			
		}
		// The stored project's id selects the sprints; both handlers are attached after start, on
		// the same thread as the call.
		SprintFetchingService sprintFetchingService = new SprintFetchingService();
		sprintFetchingService.setProjectId(srcProjectDetails.getId());
		sprintFetchingService.start();
		sprintFetchingService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) 
			{
				// Start and Previous are hidden while a non-standard file is read, and the read
				// progress is shown on its own bar.
				if(!isStandardFile.isSelected()){
					beingStart.setVisible(false);
					prev2.setVisible(false);
					importFileService = new ReadImportFileService(isStandardFile.isSelected());
					importFileService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
						@Override
						public void handle(WorkerStateEvent event) {
							try {
								// The project is fetched again so the file's issue types, known
								// only after this read, can be checked as StartImport does for
								// standard files.
								srcProjectDetails = new ProjectManager().getProjectByKey(Url.getSourceHost(),
										projectChoice.getSelectionModel().getSelectedItem().getKey());
								HashSet<String> fileIssueTypes = IssueMapping.getInstance().getIssueTypes();
								Iterator<String> issueTypeIterator = fileIssueTypes.iterator();
								String key = null;
								String notSupportTypes="";
								Boolean subTaskFound = false;
								IssueTypes[] types = srcProjectDetails.getIssueTypes();
								while(issueTypeIterator.hasNext())
								{
									key = issueTypeIterator.next();
									Boolean found = false;
									for(IssueTypes type:types)
									{
										// Step-unit keys are accepted without matching a project
										// type.
										if(key.equalsIgnoreCase(Constants.TYPE_STEP_UNIT))
										{
											found = true;
											break;
										}
										if(key.equalsIgnoreCase(Constants.TYPE_SUB_TASK))
										{
											subTaskFound = true;
										}
										if(key.equalsIgnoreCase(type.getName()))
										{
											IssueMapping.getInstance().setIssueTypeValues(key, type.getName());
											found = true;
											break;
										}
									}
									if(found==false)
									{
										// Types missing from the project stop the move to the
										// reuse pane, and so does a sub-task, as in StartImport.
										notSupportTypes = notSupportTypes+ " "+ key +" , ";
									}
								}
								
								// Affected versions are gathered from the recorded column only
								// after the file has been read.
								if(affactedVersionColNo != -1)
								{
									collectedAffectsVersion = importFileService.collectAffactedVersion(affactedVersionColNo);
								}
								accordionPane.getScene().setCursor(Cursor.DEFAULT);
								beingStart.setVisible(true);
								beingStart.setDisable(false);
								prev2.setVisible(true);
								prev2.setDisable(false);
								externalFileReadProgressBar.setVisible(false);
								// A missing-type alert takes precedence over a sub-task alert;
								// after either one the user stays on the mapping pane with the
								// controls given back.
								if(!notSupportTypes.equals(""))
								{
									showAlert("Issue Types - "+notSupportTypes.substring(0, notSupportTypes.length()-2)+" not in Jira Project.", "Create a New Issue Type",
											"Issue Type Required in Jira Project.");
								}else if(subTaskFound)
								{
									showAlert("Found Sub-Task in File that Not allow to import.", "Change Issue Type", "Sub-task change required.");
								}else
								{	
									issueReuseExpandPane();
								}
							}catch (Exception e) {
								// The wizard is given back with the reading error shown.
								MyLogger.error("Failed in reading file for import", e);
								accordionPane.getScene().setCursor(Cursor.DEFAULT);
								beingStart.setVisible(true);
								beingStart.setDisable(false);
								prev2.setVisible(true);
								prev2.setDisable(false);
								externalFileReadProgressBar.setVisible(false);
								showAlert("Please Check List of Required Detail.", "File Reading Error.", "Required Supported File.");
							}
						}
					});
					// A failed read shows an error and sends the user back to the project pane.
					importFileService.setOnFailed(new EventHandler<WorkerStateEvent>() {
						@Override
						public void handle(WorkerStateEvent event) {
							MyLogger.error("Failed in reading file for import"+event.getSource().getException().getMessage(),event.getSource().getException());
									showAlert("Please Check List of Required Detail.", "File Reading Error.", "Required Supported File.");
									accordionPane.getScene().setCursor(Cursor.DEFAULT);
									projectSelectionExpandPane();
									beingStart.setVisible(true);
									prev2.setVisible(true);
									externalFileReadProgressBar.setVisible(false);
								}
					});
					// The bar is unbound before it is reset because a bound property cannot be
					// set, then bound to the new service.
					externalFileReadProgressBar.progressProperty().unbind();
					externalFileReadProgressBar.setProgress(0);
					externalFileReadProgressBar.progressProperty().bind(importFileService.progressProperty());
					externalFileReadProgressBar.setVisible(true);
					importFileService.start();
				}else{
					// A standard file is already parsed, so a service is created only to collect
					// affected versions, and the reuse pane opens without another read.
					if(affactedVersionColNo != -1)
					{
						importFileService = new ReadImportFileService(isStandardFile.isSelected());
						collectedAffectsVersion = importFileService.collectAffactedVersion(affactedVersionColNo);
					}					
					accordionPane.getScene().setCursor(Cursor.DEFAULT);
					issueReuseExpandPane();
				}
			}
		});
		// A failed sprint fetch only gives back Start, Previous and the cursor; the mapping is
		// left as recorded.
		sprintFetchingService.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				beingStart.setDisable(false);
				prev2.setDisable(false);
				accordionPane.getScene().setCursor(Cursor.DEFAULT);
			}
		});
	}
	/**
	 * Builds the table rows from IssueFieldMap's rows, whose count updateList set to the header
	 * count, and writes one header name into each row by index. For example, headers A and B fill
	 * row 0 with A and row 1 with B. IssueFieldMap must supply at least as many rows as there are
	 * headers.
	 */
	private void addDataInTable(List<String> list) 
	 {
		System.out.println("Adding data in table");
		// Rows from the earlier list are removed before a new list replaces it.
		if(fieldMapData!=null&&!fieldMapData.isEmpty()){
			fieldMapData.removeAll(fieldMapData);
		}
		fieldMapData = FXCollections.observableArrayList(IssueFieldMap.getInstance().getIssueFields());
		for (int index = 0; index < list.size(); index++) 
		{
			String listItem = list.get(index);
			IssueFieldSetting row = fieldMapData.get(index);			
			row.setColumnValue(listItem);
			// Setting the same row object back fires a replace change so the table redraws it.
			fieldMapData.set(index, row);
		}
		// Any other column left out of the header list stays at whatever IssueFieldMap gave it.
		fieldMapTable.setItems(fieldMapData);		
	 }

	/**
	 * Table cell that shows, in each mapping row, a combo of do-not-map plus every fetched Jira
	 * field name. It writes the choice into the row's IssueFieldSetting and rejects a field that
	 * another row already uses.
	 */
	public class AddChoiceBoxTableCell<S, T> extends TableCell<IssueFieldSetting, String> {

		private final ComboBox<String> comboBox = new ComboBox<String>();
		private ObservableList<String> fieldNames;

		public AddChoiceBoxTableCell() 
		{
			this.setAlignment(Pos.CENTER);
			if(fieldNames!=null&&!fieldNames.isEmpty()){
				fieldNames.removeAll(fieldNames);
			}
			fieldNames= FXCollections.observableArrayList();
			fieldNames.add(doNotMap);
			// Sorting with CASE_INSENSITIVE_ORDER also merges keys that differ only in case,
			// keeping the first one added.
			Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			set.addAll(CustomFieldGetService.getJiraCustomFields().keySet());
			fieldNames.addAll(set);
			comboBox.setItems(fieldNames);
			new ComboBoxAutoComplete<String>(comboBox);
			// Added once per cell: each updateItem reuses this combo and its listener.
			comboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue,
						String newValue) {
					// A null value on either side is read as do-not-map.
					if (oldValue == null) {
						oldValue = doNotMap;
					}
					if (newValue == null) {
						newValue = doNotMap;
					}
					// The row this cell shows right now; cells are reused, so the index is read at
					// the time of the change.
					final IssueFieldSetting data = getTableView().getItems().get(getIndex());
					System.out.println("Row:::" + data.getIndex() + "is_Selected::" + newValue);
					// If another row already holds the new field, the combo goes back to the old
					// value. That change fires this listener again and writes the old value back
					// to this row. Otherwise each pass stores the new field on this row, or null
					// for do-not-map.
					for(IssueFieldSetting row:getTableView().getItems())
					{
						if(row.getIssueField()!=null && !row.getIssueField().isEmpty() && row.getIssueField().equals(newValue) && !row.equals(data) )
						{
							comboBox.getSelectionModel().select(oldValue);
							break;
						}else if(newValue.equals(doNotMap))
						{
							data.setIssueField(null);
						}else
						{
							data.setIssueField(newValue);
						}
					}
				}
			});
		}

		@Override
		protected void updateItem(String item, boolean empty) 
		{
				// An empty field value is shown as do-not-map.
				if (item != null && item.isEmpty()) {
					item = doNotMap;
				}
				super.updateItem(item, empty);
				System.out.println("Row:::" + this.getTableRow().getIndex() + "Updated");
				// Empty cells show nothing, so the shared combo is not shown below the last row.
				if (empty) {
					setText(null);
					setGraphic(null);
				} else {
					setGraphic(comboBox);
					// Selecting the item here also fires the selection listener, which runs the
					// duplicate check against the other rows.
					comboBox.getSelectionModel().select(item);
				}
			}
		}
}
