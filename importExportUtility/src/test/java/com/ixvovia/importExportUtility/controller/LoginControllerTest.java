/*
 * Tests the login screen that the Import button opens: input validation, the refusals a
 * JiraStandIn server gives, and prefilling from saved credentials. importLogin puts a new Stage
 * into StageBean and calls the selection controller's handler. login fills the fields, presses the
 * button and returns the alert text. After each test the saved credentials and the hostUrl
 * preference are removed and the stage is closed, so a login saved by one test never prefills the
 * screen of another.
 */
package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.answerAlert;
import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovia.importExportUtility.FxTestSupport;
import com.ixvovia.importExportUtility.manager.AuthenticationManager;
import com.ixvovia.importExportUtility.model.StageBean;
import com.ixvovia.importExportUtility.utils.EncryptionDecryptionAES;
import com.ixvovia.importExportUtility.utils.Preference;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.JiraStandIn;

class LoginControllerTest {

	/**
	 * Root of the login screen, set by each test before login or field use it.
	 */
	private Parent root;

	@BeforeEach
	void startFx() throws Exception {
		FxTestSupport.startFx();
	}

	@AfterEach
	void forget() throws Exception {
		onFx(() -> {
			AuthenticationManager.removeSavedCredentials();
			Preference.getInstance().removePref("hostUrl");
			StageBean.getStage().close();
			return null;
		});
	}

	/** Opens the login screen as the Import button does. */
	private Parent importLogin() throws Exception {
		return onFx(() -> {
			StageBean.setStage(new Stage());
			new ImportExportSelectionController().importBtnHandler();
			return StageBean.getStage().getScene().getRoot();
		});
	}

	private TextField field(String id) {
		return (TextField) root.lookup("#" + id);
	}

	private String login(String user, String password, String url) throws Exception {
		onFx(() -> {
			field("userTextField").setText(user);
			field("pwTextField").setText(password);
			field("apiKeyTextField").setText("some-key");
			field("urlTextField").setText(url);
			return null;
		});
		// Fired through runLater so the alert it opens does not block this thread; answerAlert
		// then waits for that alert and returns its text.
		Platform.runLater(((Button) root.lookup("#loginButton"))::fire);
		return answerAlert(30, null);
	}

	@Test
	void emptyUsernameGivesTheValidationAlert() throws Exception {
		root = importLogin();
		// An empty user name is refused before the URL is ever used.
		assertEquals("Please provide valid User Name.\nUser Name cannot be empty.", login("", "secret", "http://127.0.0.1:1"));
	}

	@Test
	void serverLoginEndsInTheLicenceRefusal() throws Exception {
		// try-with-resources closes the server when the test ends.
		try (JiraStandIn jira = JiraStandIn.start(0)) {
			root = importLogin();
			assertEquals("Login Failed\nInvalid credentials", login("tester", "wrong", jira.baseUrl()));
			// The right password passes the session and stops at the API-key check, which the stand-in refuses.
			assertTrue(login("tester", "tester-pass", jira.baseUrl()).startsWith("Login Failed\nUnauthorised: Please buy the license"));
		}
	}

	@Test
	void rememberedLoginPrefillsTheNextLoginScreen() throws Exception {
		onFx(() -> {
			// What LoginController's success handler saves when remember me is ticked in cloud mode.
			AuthenticationManager.saveUserCredentials("ann@example.org", "token-1", "key-1", true, "proxy.local", "3128");
			Preference.getInstance().putPref("hostUrl", "http://127.0.0.1:8/");
			return null;
		});
		// The preference key is itself the encrypted word password. The stored value differs from
		// the token but decrypts back to it.
		String stored = Preference.getInstance().getPrefs().get(EncryptionDecryptionAES.encrypt("password"), null);
		assertNotEquals("token-1", stored);
		assertEquals("token-1", EncryptionDecryptionAES.decrypt(stored));

		root = importLogin();
		onFx(() -> {
			// Each saved value, the remember box and cloud mode come back on the new screen, and
			// in cloud mode the user label reads Email.
			assertEquals("ann@example.org", field("userTextField").getText());
			assertEquals("token-1", field("pwTextField").getText());
			assertEquals("key-1", field("apiKeyTextField").getText());
			assertEquals("http://127.0.0.1:8/", field("urlTextField").getText());
			assertEquals("proxy.local", field("hostTextField").getText());
			assertEquals("3128", field("portTextField").getText());
			assertTrue(((CheckBox) root.lookup("#isRemembered")).isSelected());
			assertTrue(((RadioButton) root.lookup("#cloudRadio")).isSelected());
			assertEquals("Email", ((Label) root.lookup("#userNameLabel")).getText());
			return null;
		});
	}
}
