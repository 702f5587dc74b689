/*
 * Puts a scene on the shared stage from StageBean as a fixed-size window with a title and a
 * classpath icon, then shows it.
 */
package com.ixvovia.importExportUtility.utils;

import com.ixvovia.importExportUtility.model.StageBean;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SetScreen 
{
	Stage primaryStage = null;
	
	public void launchscreen(Scene scene) {
		primaryStage = StageBean.getStage();
		primaryStage.setScene(scene);
		primaryStage.setResizable(false);
		primaryStage.setTitle("QMetry Test Management For JIRA");
		primaryStage.getIcons().add(
				new Image(getClass().getClassLoader().getResourceAsStream(
						"icons/Title_logo.png")));

		primaryStage.setResizable(false);
		// Runs after setScene so the window takes the scene's size.
		primaryStage.sizeToScene();
		primaryStage.show();

	}

}
