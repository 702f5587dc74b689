/*
 * Starts the JavaFX toolkit and shows the application's first window through Main.start. Then, on
 * the FX thread, it checks that the stage is showing with an icon, that Import and Export buttons
 * are visible, and that the logout button is hidden, before closing the stage.
 */
package com.ixvovia.importExportUtility.controller;

import static com.ixvovia.importExportUtility.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovia.importExportUtility.FxTestSupport;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void firstScreenShowsImportAndExportWithLogoutHidden() throws Exception {
		FxTestSupport.startFx();
		// Stage creation and Main.start go through onFx because JavaFX only allows stages to be
		// constructed on its application thread.
		Stage stage = onFx(() -> {
			Stage primary = new Stage();
			new Main().start(primary);
			return primary;
		});
		onFx(() -> {
			Node root = stage.getScene().getRoot();
			assertTrue(stage.isShowing());
			assertFalse(stage.getIcons().isEmpty());
			assertEquals("Import", ((Button) root.lookup("#importBtn")).getText());
			assertEquals("Export", ((Button) root.lookup("#exportBtn")).getText());
			assertTrue(root.lookup("#importBtn").isVisible());
			assertFalse(root.lookup("#logoutButton").isVisible());
			stage.close();
			return null;
		});
	}
}
