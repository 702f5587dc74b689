package com.ixvovia.importExportUtility.utils;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Type-to-select for a combo box: the letters typed while it has the focus select the first item
 * whose text starts with them. Backspace removes a letter, Escape or a pause of a second starts
 * over.
 */
public class ComboBoxAutoComplete<T> {

	private final ComboBox<T> comboBox;
	private String typed = "";
	private long lastTyped;

	public ComboBoxAutoComplete(ComboBox<T> comboBox) {
		this.comboBox = comboBox;
		comboBox.addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
		comboBox.addEventHandler(KeyEvent.KEY_TYPED, this::keyTyped);
	}

	private void keyPressed(KeyEvent event) {
		if (event.getCode() == KeyCode.BACK_SPACE && !typed.isEmpty()) {
			typed = typed.substring(0, typed.length() - 1);
			select();
		} else if (event.getCode() == KeyCode.ESCAPE) {
			typed = "";
		}
	}

	private void keyTyped(KeyEvent event) {
		String character = event.getCharacter();
		if (character.isEmpty() || Character.isISOControl(character.charAt(0))) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastTyped > 1000) {
			typed = "";
		}
		lastTyped = now;
		typed += character;
		select();
	}

	private void select() {
		String prefix = typed.toLowerCase();
		for (T item : comboBox.getItems()) {
			if (item != null && String.valueOf(item).toLowerCase().startsWith(prefix)) {
				comboBox.getSelectionModel().select(item);
				return;
			}
		}
	}

}
