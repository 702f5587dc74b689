/*
 * Shows the import progress dialog as a window-modal stage with an icon, disabling the triggering
 * node until the stage is hidden. Each call creates its own ImportProcessDialogController from the
 * isStandardFile flag and wires it into the FXML. A close request tells that controller to end its
 * process before the window goes away.
 */
package com.ixvovia.importExportUtility.stages;

import com.ixvovia.importExportUtility.controller.ImportProcessDialogController;
import com.ixvovia.importExportUtility.utils.Constants;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class ImportProcessDialogStage extends Stage {
	
	/**
	 * Fixed at construction and used only to build the controller.
	 */
	private boolean isStandardFile;
	
	public ImportProcessDialogStage(boolean isStandardFile) {
		this.isStandardFile = isStandardFile;
	}


	public void intiateProgressDialog(final Window parent, final Node showControlNode) throws IOException {
			
		showControlNode.setDisable(true);
		
		System.out.println("insidetrue");
		
		initOwner(parent);
		initModality(Modality.WINDOW_MODAL);
		centerOnScreen();
		setTitle("QMetry Test Management For JIRA");
		setResizable(false);
		sizeToScene();
		// The icon is read from the classpath resource icons/Title_logo.png.
		this.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("icons/Title_logo.png")));

		
		setOnHidden(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent event) {
				showControlNode.setDisable(false);
				System.out.println("insidefalse");
			}
		});
		
		// A new controller is made on each call and is not kept anywhere except in the FXML loader
		// and the close handler.
		ImportProcessDialogController importProcessDialogController = new ImportProcessDialogController(isStandardFile);
		
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getClassLoader().getResource(Constants.IMPORT_PROCESS_DIALOG));
		fxmlLoader.setController(importProcessDialogController);
		Parent root = fxmlLoader.load();
		Scene scene = new Scene(root);
		setScene(scene);
		
		// Registered after the controller exists so the handler can capture it; the event is not
		// consumed, so the close still goes ahead and onHidden re-enables the node.
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			
			@Override
			public void handle(WindowEvent event) {
				importProcessDialogController.closeingProcess(true);
				
			}
		});
		
		show();

	}


}
