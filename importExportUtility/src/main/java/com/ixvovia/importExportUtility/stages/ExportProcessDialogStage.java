/*
 * Shows the export progress dialog as a window-modal stage over a parent window and disables the
 * triggering node until the stage is hidden. The FXML is loaded with whatever controller was set
 * beforehand, so that controller receives the view's injected fields and handlers.
 */
package com.ixvovia.importExportUtility.stages;

import com.ixvovia.importExportUtility.controller.ExportProcessDialogController;
import com.ixvovia.importExportUtility.utils.Constants;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Window-modal progress dialog for export. The controller must be set through
 * setExportProcessDialogController before intiateProgressDialog, because it is handed to the FXML
 * loader there.
 */
public class ExportProcessDialogStage extends Stage {
	private ExportProcessDialogController exportProcessDialogController;


	public void intiateProgressDialog(final Window parent, final Node showControlNode) throws IOException {
			
		// Disabled first and re-enabled only in the onHidden handler, so every way the stage is
		// hidden restores the node.
		showControlNode.setDisable(true);
		
		// JavaFX accepts initOwner and initModality only before the stage is first shown, so each
		// instance can go through this method only once.
		initOwner(parent);
		initModality(Modality.WINDOW_MODAL);
		centerOnScreen();
		setTitle("QMetry Test Management For JIRA");
		setResizable(false);
		sizeToScene();
		

		// The request is not consumed, so the window still closes and onHidden then runs.
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent event) {
				// No extra handling on close request
			}
		});
		setOnHidden(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent event) {
				showControlNode.setDisable(false);
			}
		});
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getClassLoader().getResource(Constants.EXPORT_PROCESS_DIALOG));
		// Set before load so FXMLLoader uses this object; the FXML must not also name an
		// fx:controller, or load fails.
		fxmlLoader.setController(exportProcessDialogController);
		Parent root = fxmlLoader.load();
		Scene scene = new Scene(root);
		setScene(scene);
		// show() returns at once and does not wait for the dialog to close.
		show();

	}

	

	public ExportProcessDialogController getExportProcessDialogController() {
		return exportProcessDialogController;
	}



	public void setExportProcessDialogController(
			ExportProcessDialogController exportProcessDialogController) {
		this.exportProcessDialogController = exportProcessDialogController;
	}


	

}
