/*
 * Drives the login form: it fills the fields from saved preferences when the remember option was
 * set, keeps the labels in step with the server or cloud choice, validates the input, then runs a
 * LoginService and, on success, saves or clears the stored credentials and opens the import or
 * export screen. The proxy host and port sit in a second grid that configProxy, saveProxy and
 * backButtonAction swap with the login grid, using the proxy hyperlink's visibility to mark which
 * grid is shown. The five private strings are captured on each submit and read later by the
 * success handler.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.manager.AuthenticationManager;
import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.model.AuthenticationHandler;
import com.ixvovia.importExportUtility.model.UserDetails;
import com.ixvovia.importExportUtility.model.UserInfo;
import com.ixvovia.importExportUtility.services.LoginService;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.Preference;
import com.ixvovia.importExportUtility.utils.SetScreen;
import com.ixvovia.importExportUtility.utils.Url;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class LoginController implements Initializable {

	@FXML
	private Label userNameLabel; // Value injected by FXMLLoader

	@FXML
	private Label pwLabel; // Value injected by FXMLLoader

	@FXML
	private Label lblApiKey; // Value injected by FXMLLoader

	@FXML
	private PasswordField pwTextField; // Value injected by FXMLLoader

	@FXML
	private CheckBox isRemembered; // Value injected by FXMLLoader

	@FXML
	private Button loginButton; // Value injected by FXMLLoader

	@FXML
	private Button backbtn; // Value injected by FXMLLoader

	@FXML
	private Button btnSaveProxy; // Value injected by FXMLLoader

	@FXML
	private TextField userTextField; // Value injected by FXMLLoader

	@FXML
	private TextField urlTextField; // Value injected by FXMLLoader

	@FXML
	private TextField apiKeyTextField; // Value injected by FXMLLoader

	@FXML
	private TextField hostTextField; // Value injected by FXMLLoader

	@FXML
	private TextField portTextField; // Value injected by FXMLLoader

	@FXML
	RadioButton serverRadio;

	@FXML
	RadioButton cloudRadio;

	@FXML
	GridPane gridPaneTest;

	@FXML
	GridPane gridPaneProxy;

	@FXML
	Hyperlink proxyHyperLink;

	@FXML
	ToggleGroup group_zepi;

	@FXML
	ImageView imageView;

	/**
	 * Snapshot of the form taken in handleSubmitButtonAction; the success handler, which runs
	 * after the service finishes, saves these copies rather than the live fields.
	 */
	private String userName = null;
	private String password = null;
	private String apikey = null;
	private String proxyHost = null;
	private String proxyPort = null;

	LogManager logManager = LogManager.getInstance();

	/**
	 * Description: initialize the controller class.
	 * 
	 * @param location
	 *            the location
	 * @param resources
	 *            the resources
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The proxy grid starts hidden and server mode is the default; the saved preferences below
		// may switch to cloud.
		gridPaneProxy.setVisible(false);
		serverRadio.setSelected(true);

		// Any edit that leaves a non-digit is undone by restoring the previous text, so typing
		// "80a" over "80" keeps "80"; empty text matches \d* and is accepted.
		portTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue.matches("\\d*")) {
				portTextField.setText(oldValue);
			}
		});

		Tooltip tooltip = new Tooltip();
		tooltip.setText("How to generate API Token?");
		Tooltip.install(imageView, tooltip);

		// Get preferences information, if user had selected remember option
		try {
			// Saved username, password, mode, API key and proxy settings load only when the
			// remember flag is set; the host URL loads either way, falling back to
			// Url.getSourceHost() when no hostUrl preference exists.
			if (Preference.getInstance().isRemembered()) {
				AuthenticationManager manager = new AuthenticationManager();
				AuthenticationHandler authHandler = manager.getSavedUserCredentials();
				userTextField.setText(authHandler.getUsername());
				pwTextField.setText(authHandler.getPassword());
				isRemembered.setSelected(true);

				// The cloud flag is compared as the string "true"; null or any other value selects
				// server mode, and both branches load the same API key preference.
				if (manager.getcloud() != null && manager.getcloud().equals("true")) {
					cloudRadio.setSelected(true);
					apiKeyTextField.setText(Preference.getInstance().getPref("apikey", ""));
				} else {
					serverRadio.setSelected(true);
					apiKeyTextField.setText(Preference.getInstance().getPref("apikey", ""));
				}
				hostTextField.setText(Preference.getInstance().getPref("proxyhost", ""));
				portTextField.setText(Preference.getInstance().getPref("proxyport", ""));
			}
			urlTextField.setText(Preference.getInstance().getPref("hostUrl", Url.getSourceHost()));

		} catch (Exception e) {
			MyLogger.error("error in init" + e.getMessage(), e);
		}

		// Relabels the form on every toggle change; the direct call after it applies labels for
		// the selection made above, which happened before this listener was added.
		group_zepi.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
				setRadioState();
			}
		});
		setRadioState();
	}

	/**
	 * Server mode asks for a username and password and hides the token help icon; cloud mode asks
	 * for an email and API token and shows it. With neither selected, the labels stay as they are.
	 */
	public void setRadioState() {
		if (serverRadio.isSelected()) {
			userNameLabel.setText("Username");
			pwLabel.setText("Password");
			imageView.setVisible(false);
		} else if (cloudRadio.isSelected()) {
			userNameLabel.setText("Email");
			pwLabel.setText("API Token");
			imageView.setVisible(true);
		}
	}

	/**
	 * Description: Handle login submit button action.
	 * 
	 * @param event
	 *            the event
	 */
	@FXML
	protected void handleSubmitButtonAction(ActionEvent event) {
		MyLogger.debug("LoginController :-- handleSubmitButtonAction Entry");
		// The form is copied into fields before validation because the success handler reads these
		// copies later.
		userName = userTextField.getText();
		password = pwTextField.getText();
		apikey = apiKeyTextField.getText();
		proxyHost = hostTextField.getText();
		proxyPort = portTextField.getText();
		if (isValidLoginDetails()) {
			// Disabling the button and setting the wait cursor block a second submit while the
			// service runs; both result handlers restore them.
			loginButton.setDisable(true);
			loginButton.getScene().setCursor(Cursor.WAIT);
			// The source host and the cloud flag are set on Url before the service is created and
			// started.
			Url.setSourceHost(urlTextField.getText());
			if (cloudRadio.isSelected()) {
				Url.setCloud(true);
			} else {
				Url.setCloud(false);
			}
			initiateLoginService();
		}

		MyLogger.debug("LoginController :-- handleSubmitButtonAction Exit");
	}

	/**
	 * Description: Check that fields are not empty.
	 * 
	 * @return true, if is valid login details
	 */
	private boolean isValidLoginDetails() {
		// Checks run in the order username, password, URL, API key and stop at the first empty one
		// with a single alert; the API key is required in both server and cloud mode.
		if (userName.isEmpty()) {
			showAlert("User Name cannot be empty.", "[Missing username]", "Please provide valid User Name.");
			return false;
		} else if (password.isEmpty()) {
			showAlert("Password cannot be empty.", "[Missing password]", "Please provide valid Password.");
			return false;
		} else if (urlTextField.getText().isEmpty()) {
			showAlert("Example : https://example.com/", "[Missing URL]", "Please provide valid JIRA URL.");
			return false;

		} else if (apikey.isEmpty()) {
			showAlert("Api Key Cannot Be empty", "[Missing API Key]", "Please provide valid API Key.");
			return false;

		}
		return true;
	}

	/**
	 * Description: Initiate login service and check credentials.
	 */
	private void initiateLoginService() {
		MyLogger.debug("LoginController :-- initiateLoginService Entry");
		try {
			// A new LoginService is built for each submit, so credentials and handlers from an
			// earlier attempt do not carry over.
			LoginService loginService = new LoginService();
			loginService.setUserName(userName);
			loginService.setPassword(password);
			loginService.setapiKey(apikey);
			loginService.setProxyHost(proxyHost);
			loginService.setProxyPort(proxyPort);

			/**
			 * Description : handle On Success Event of Login
			 */
			loginService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					MyLogger.debug("LoginController :-- setOnSucceeded handle Entry");
					// The service result is cast to UserDetails; a null result skips every step
					// below, including the cursor and button reset.
					UserDetails user = (UserDetails) event.getSource().getValue();
					if (user != null) {
						logManager.writeData(user.getName() + " Login at - " + urlTextField.getText() + " Successfully");
						// Save or remove user credentials depending on the remember option
						if (isRemembered.isSelected()) {
							AuthenticationManager.saveUserCredentials(userName, password, apikey, cloudRadio.isSelected(),
									proxyHost, proxyPort);
						} else {
							AuthenticationManager.removeSavedCredentials();
						}
						// The host URL is stored whatever the remember option, which matches
						// initialize loading it outside the remember check.
						Preference.getInstance().putPref("hostUrl", urlTextField.getText());
						// Start import or export screen
						if (Constants.importSelected) {
							startMainImport();
						} else {
							startMainExport();
						}
						MyLogger.debug("LoginController :-- setOnSucceeded handle :- Login Success");
						loginButton.getScene().setCursor(Cursor.DEFAULT);
						loginButton.setDisable(false);
						MyLogger.debug("LoginController :-- setOnSucceeded handle Exit");
					}
				}
			});

			/**
			 * Description : handle On Failure Event of Login
			 */
			loginService.setOnFailed(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent event) {
					MyLogger.debug("LoginController :-- setOnFailed handle Entry");
					logManager.writeData(" Login at - " + urlTextField.getText() + " Failed");
					loginButton.getScene().setCursor(Cursor.DEFAULT);
					loginButton.setDisable(false);
					// Messages under 100 characters are shown as they are, so a 40-character
					// message appears but a 150-character one does not; a null or longer message
					// is replaced by a fixed checklist.
					if (event.getSource().getException().getMessage() != null
							&& event.getSource().getException().getMessage().length() < 100) {
						showAlert(event.getSource().getException().getMessage(), "Error", "Login Failed");
					} else {
						showAlert(
								" 1) please Check JiraBaseUrl and credentials and try again.. \n 2) Check Jira instance and Qmetry add-on installed. \n 3) Check that connection is not blocked by Firewall or Antivirus.",
								"Error", "Login Failed");
					}

					MyLogger.debug("LoginController :-- setOnFailed handle Exit");
				}
			});

			loginService.start();
		} catch (Exception e1) {
			showAlert(e1.getMessage(), "Error", "Login Failed");
			MyLogger.error("LoginController :-- initiateLoginService Login failed", e1);
		}
		MyLogger.debug("LoginController :-- initiateLoginService Exit");
	}

	/**
	 * Description: Shows alert.
	 * 
	 * @param contentText
	 *            the content text
	 * @param title
	 *            the title
	 * @param HeaderText
	 *            the header text
	 */
	private void showAlert(String contentText, String title, String HeaderText) {
		// showAndWait blocks until the dialog closes, and the login button is re-enabled after
		// every alert, including validation alerts shown before the button was ever disabled.
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setContentText(contentText);
		alert.setTitle(title);
		alert.setHeaderText(HeaderText);
		alert.showAndWait();
		loginButton.setDisable(false);
	}

	/**
	 * Description : Start main import screen if login successfully.
	 * 
	 */
	private void startMainImport() {
		MyLogger.debug("LoginController :-- startMainImport Entry");
		try {
			// The controller instance is set on the loader before load() so the FXML binds to it,
			// and the loaded scene is then handed to SetScreen.
			ImportController importController = new ImportController();
			FXMLLoader fxmlLoader = new FXMLLoader(
					getClass().getClassLoader().getResource(Constants.IMPORT_SCREEN));
			fxmlLoader.setController(importController);
			Parent root = fxmlLoader.load();

			Scene scene = new Scene(root);
			SetScreen setscreen = new SetScreen();
			setscreen.launchscreen(scene);
		} catch (IOException e) {
			MyLogger.error("LoginController :-- startMainImport Error in loading fxml for import", e);
		}
		MyLogger.debug("LoginController :-- startMainImport Exit");
	}

	/**
	 * Description : Start main export screen if login successfully.
	 * 
	 */
	private void startMainExport() {
		MyLogger.debug("LoginController :-- startMainExport Entry");
		// The API key and URL are put into the UserInfo singleton before the export screen is
		// built, read from the live fields rather than from the copies made on submit.
		UserInfo userInfo = UserInfo.getInstance();
		try {
			userInfo.setApiKey(apiKeyTextField.getText());
			userInfo.setUrl(urlTextField.getText());
			ExportController exportController = new ExportController();
			FXMLLoader fxmlLoader = new FXMLLoader(
					getClass().getClassLoader().getResource(Constants.EXPORT_SCREEN));
			fxmlLoader.setController(exportController);
			Parent root = fxmlLoader.load();
			Scene scene = new Scene(root);
			SetScreen setscreen = new SetScreen();
			setscreen.launchscreen(scene);

		} catch (IOException e) {
			MyLogger.error("LoginController :-- startMainExport Error in loading fxml for export", e);

		}
		MyLogger.debug("LoginController :-- startMainExport Exit");
	}

	/**
	 * Description : BackButton Action .
	 * 
	 */
	@FXML
	protected void backButtonAction() {
		MyLogger.debug("LoginController :-- backButtonAction Entry");
		try {
			// A visible proxy hyperlink means the login grid is showing, so Back leaves for the
			// selection screen; otherwise the proxy grid is open and Back only returns to the
			// login grid.
			if (proxyHyperLink.isVisible()) {
				ImportExportSelectionController importExportSelectionController = new ImportExportSelectionController();
				FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader()
						.getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
				fxmlLoader.setController(importExportSelectionController);
				Parent root = fxmlLoader.load();

				Scene scene = new Scene(root);
				SetScreen setscreen = new SetScreen();
				setscreen.launchscreen(scene);
			} else {
				gridPaneProxy.setVisible(false);
				gridPaneTest.setVisible(true);
				proxyHyperLink.setVisible(true);

			}
		} catch (IOException e) {
			// An FXML load failure is printed to standard error rather than through MyLogger, and
			// the current screen stays.
			e.printStackTrace();
		}

		MyLogger.debug("LoginController :-- backButtonAction Exit");
	}

	/**
	 * Description :- This method redirect to ConfigProxy Screen
	 */
	@FXML
	protected void configProxy() {

		// Hiding the hyperlink is what makes backButtonAction treat the proxy grid as open.
		gridPaneProxy.setVisible(true);
		gridPaneTest.setVisible(false);
		proxyHyperLink.setVisible(false);
	}

	/**
	 * Description :- This method redirect to LoginController Screen
	 */
	@FXML
	protected void saveProxy() {
		// Only swaps the grids back; host and port stay in their fields, are read on the next
		// submit, and are persisted only through the remember option after a successful login.
		gridPaneProxy.setVisible(false);
		gridPaneTest.setVisible(true);
		proxyHyperLink.setVisible(true);
	}

	/**
	 * Description :- This method Clear Proxy Fields in ProxyScreen
	 */
	@FXML
	protected void clearProxy() {
		// Clearing the port passes the digit filter because empty text matches it.
		hostTextField.setText("");
		portTextField.setText("");
	}
	
	@FXML
	protected void getApiTokenHelp() {
		try {
			// Opens the help link in the default browser; if Desktop is unsupported or the URI
			// fails to parse, the link is shown in an alert instead.
			Desktop.getDesktop().browse(new URI(Constants.apiTokenHelpLink));
		} catch (Exception e) {
			showAlert(Constants.apiTokenHelpLink, "How To Get APIToken", "Browse link");
		}
	}

}
