package com.ixvovia.importExportUtility;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Runs the program's screens on a headless JavaFX toolkit (Monocle, set in the pom) and waits for
 * what they show.
 */
public final class FxTestSupport {

	private static boolean started;

	private FxTestSupport() {
	}

	public static synchronized void startFx() {
		if (!started) {
			Platform.setImplicitExit(false);
			Platform.startup(() -> {
			});
			started = true;
		}
	}

	/** Runs the call on the FX thread and returns its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void waitFor(String what, long seconds, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Waits for an alert to be showing, presses the given button (the first one when null) and
	 * returns the alert's header and content text.
	 */
	public static String answerAlert(long seconds, ButtonType button) throws Exception {
		String[] text = new String[1];
		waitFor("an alert", seconds, () -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
					DialogPane pane = (DialogPane) window.getScene().getRoot();
					text[0] = pane.getHeaderText() + "\n" + pane.getContentText();
					ButtonType type = button != null ? button : pane.getButtonTypes().get(0);
					((Button) pane.lookupButton(type)).fire();
					return true;
				}
			}
			return false;
		});
		return text[0];
	}
}
