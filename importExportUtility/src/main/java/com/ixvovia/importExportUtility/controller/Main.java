/*
 * Starts the JavaFX application: it sets the window icon and, where available, the dock icon,
 * stores the primary stage in StageBean, then loads the import/export selection screen with a new
 * ImportExportSelectionController and hands its scene to SetScreen. StageBean is set before any
 * scene is launched.
 */
package com.ixvovia.importExportUtility.controller;

import com.ixvovia.importExportUtility.model.StageBean;
import com.ixvovia.importExportUtility.utils.Constants;
import com.ixvovia.importExportUtility.utils.MyLogger;
import com.ixvovia.importExportUtility.utils.SetScreen;

import java.awt.image.BufferedImage;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Main extends Application {

	/**
	 * Description: The main method.
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Description: The start method.
	 * 
	 * @param primaryStage
	 *            the primary stage
	 * @throws Exception
	 *             the exception
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
		MyLogger.info("Application Started.");
		setIcons(primaryStage);
		StageBean.setStage(primaryStage);
		ImportExportSelectionController importExportSelectionController = new ImportExportSelectionController();
		FXMLLoader fxmlLoader = new FXMLLoader(
				getClass().getClassLoader().getResource(Constants.IMPORT_EXPORT_SELECTION_SCREEN));
		fxmlLoader.setController(importExportSelectionController);
		Parent root = fxmlLoader.load();
		Scene scene = new Scene(root);
		SetScreen setscreen = new SetScreen();
		setscreen.launchscreen(scene);

	}

	private void setIcons(Stage primaryStage) {
		try {

			primaryStage.getIcons()
					.add(new Image(getClass().getClassLoader().getResourceAsStream("icons/Title_logo.png")));
			// The dock icon is set only when the named class can be found, so the direct reference
			// below runs only where that class exists; any failure reading or setting an icon is
			// logged and startup continues.
			if (exists("com.apple.eawt.Application")) {
				BufferedImage img = ImageIO.read(getClass().getClassLoader().getResourceAsStream("icons/Title_logo.png"));
				com.apple.eawt.Application.getApplication().setDockIconImage(img);
			}
		} catch (Exception e) {
			MyLogger.error("Error in setting icons", e);
		}

	}

	public boolean exists(String className) {
		try {
			// Passing false skips static initialization, and a null loader means the bootstrap
			// class loader, so only classes visible to it are found.
			Class.forName(className, false, null);
		} catch (ClassNotFoundException exception) {
			return false;
		}

		return true;
	}

}
