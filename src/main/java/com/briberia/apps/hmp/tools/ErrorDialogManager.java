/*
 * Keeps one shared instance that builds and shows error dialogs. It turns a throwable into its
 * stack trace text first and gives each dialog the dialog or frame it belongs to as owner.
 */
package com.briberia.apps.hmp.tools;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Builds and shows (modal) the {@link ErrorDialog}s: ErrorDialog.showErrorDialog hands on
 * to the factory returned by {@link #getFactory()}.
 */
public class ErrorDialogManager {

	private static final ErrorDialogManager factory = new ErrorDialogManager();

	public static ErrorDialogManager getFactory() {
		return factory;
	}

	public void showErrorDialog(Window parent, String title, String message, Throwable errorDetail) {
		showErrorDialog(parent, title, message, ErrorReportPane.toText(errorDetail));
	}

	public void showErrorDialog(Window parent, String title, String message, String errorDetail) {
		ErrorDialog dialog;
		// A dialog parent becomes the owner directly; otherwise getFrameForComponent supplies the
		// enclosing frame, or a shared root frame for null.
		if (parent instanceof Dialog) {
			dialog = new ErrorDialog((Dialog) parent, title, message, errorDetail);
		}
		else {
			dialog = new ErrorDialog(JOptionPane.getFrameForComponent(parent), title, message, errorDetail);
		}
		dialog.setVisible(true);
	}
}
