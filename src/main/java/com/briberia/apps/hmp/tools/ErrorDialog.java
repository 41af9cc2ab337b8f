package com.briberia.apps.hmp.tools;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Modal dialog that shows an error message with detail. The static showErrorDialog methods never
 * build this class themselves; they hand the work to the factory from ErrorDialogManager. Because
 * Frame and Dialog are both Windows, a literal null parent will not compile without a cast.
 */
public class ErrorDialog extends JDialog {


    /**
     * Constructs a new modal ErrorDialog having a parent frame and a title
     * with an associated error message and error detail.  This dialog
     * becomes visible when setVisible( true ) is called.
     */
    public ErrorDialog (Frame parent,
                        String title,
                        String message,
                        Throwable errorDetail) {


        // Modal, so setVisible(true) blocks the caller until the dialog is closed. The pane is
        // built after super() so this dialog already exists to receive it.
        super(parent, title, true);
        new ErrorReportPane(message, errorDetail).attachToDialog (parent, this);
    }


    /**
     * Constructs a new modal ErrorDialog having a parent dialog and a title
     * with an associated error message and error detail.  This dialog
     * becomes visible when setVisible( true ) is called.
     */
    public ErrorDialog (Dialog parent,
                        String title,
                        String message,
                        Throwable errorDetail) {

        // Same as the Frame form, but owned by a dialog, so it can sit on top of another modal
        // dialog.
        super(parent, title, true);
        new ErrorReportPane (message, errorDetail).attachToDialog (parent, this);
    }



    /**
     * Constructs a new modal ErrorDialog having a parent frame and a title
     * with an associated error message and error detail.  This dialog
     * becomes visible when setVisible( true ) is called.
     */
    public ErrorDialog (Frame parent,
                        String title,
                        String message,
                        String errorDetail) {


        super (parent, title, true);
        new ErrorReportPane (message, errorDetail).attachToDialog (parent, this);
    }


    /**
     * Constructs a new modal ErrorDialog having a parent dialog and a title
     * with an associated error message and error detail.  This dialog
     * becomes visible when setVisible( true ) is called.
     */
    public ErrorDialog (Dialog parent,
                        String title,
                        String message,
                        String errorDetail) {


        super (parent, title, true);
        new ErrorReportPane (message, errorDetail).attachToDialog (parent, this);
    }


    /**
     * Creates an empty modal dialog with a parent dialog and a title.
     */
    public ErrorDialog (Dialog parent, String title) {
        // No ErrorReportPane is attached here, so the dialog stays empty until the caller adds
        // content.
        super (parent, title, true);
    }


    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog(Window parent,
                                       String title,
                                       String message,
                                       Throwable errorDetail) {

        // Java picks the overload from the argument's static type. A Frame or Dialog argument goes
        // to those more specific overloads, and this one catches any other Window.
        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);


    }


    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog (Frame parent,
                                        String title,
                                        String message,
                                        Throwable errorDetail) {

        // The factory is fetched on every call rather than kept here, so a different factory set
        // later is used by the next call.
        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);


    }


    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog(Dialog parent,
                                       String title,
                                       String message,
                                       Throwable errorDetail) {

        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);


    }



    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog (Frame parent,
                                        String title,
                                        String message,
                                        String errorDetail) {


        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);

    }


    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog (Dialog parent,
                                        String title,
                                        String message,
                                        String errorDetail) {


        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);

    }


    /**
     * Shows the error message and error detail through the factory
     * provided by ErrorDialogManager.
     */
    public static void showErrorDialog (Window parent,
                                        String title,
                                        String message,
                                        String errorDetail) {


        ErrorDialogManager.getFactory().showErrorDialog(parent, title, message, errorDetail);

    }
}
