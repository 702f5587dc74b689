/*
 * Offers the choice between import and export. Both handlers initialize the log, load the login
 * screen with a new LoginController and show it through SetScreen. Each then records the choice in
 * the static Constants.importSelected flag: true for import, false for export.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.manager.LogManager;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.SetScreen;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;

public class ImportExportSelectionController implements Initializable{
	
	@FXML private Button exportBtn;
	@FXML private Button importBtn;
	@FXML private Button logoutButton;
	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		 // Logout is not offered on this screen; the export dialog ends the session before
		 // returning here.
		 logoutButton.setVisible(false);
	}
	
	@FXML
	public void importBtnHandler() throws Exception{
		
		// The log is initialized again on each press, before the login screen loads.
		LogManager.getInstance().initializeLog();
		LoginController loginController = new LoginController();
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource(Constants.LOGIN_SCREEN)); 
		fxmlLoader.setController(loginController);
		Parent root = fxmlLoader.load();
		Scene scene = new Scene(root);
		SetScreen setscreen = new SetScreen();
		setscreen.launchscreen(scene);
		// The flag is set after the login screen has been loaded and launched.
		Constants.importSelected=true;
		
	}
	
	@FXML
	public void exportBtnHandler() throws Exception{
		
		LogManager.getInstance().initializeLog();	
		MyLogger.info("Export Process");
		LoginController loginController = new LoginController();
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource(Constants.LOGIN_SCREEN)); 
		fxmlLoader.setController(loginController);
		Parent root = fxmlLoader.load();
		Scene scene = new Scene(root);
		SetScreen setscreen = new SetScreen();
		setscreen.launchscreen(scene);		
		// The same login screen serves both paths; only this flag tells them apart.
		Constants.importSelected=false;
	}

}
