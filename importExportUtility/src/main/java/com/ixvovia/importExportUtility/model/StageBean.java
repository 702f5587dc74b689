package com.ixvovia.importExportUtility.model;

import javafx.stage.Stage;

/**
 * Keeps the application's primary stage for every screen change.
 */
public class StageBean {

	private static Stage stage;

	public static Stage getStage() {
		return stage;
	}

	public static void setStage(Stage stage) {
		StageBean.stage = stage;
	}

}
