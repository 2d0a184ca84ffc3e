/*
 * Shows modal error dialogs with no parent window, one built from an exception's class and message
 * and one from a plain message string.
 */
package cn.dravifen.cise.xdbquery.editor.gui;

import javax.swing.JOptionPane;

public class ExceptionDisplay {
	public static void showException(Exception ex) {
		JOptionPane.showMessageDialog(null, ex.getClass() + "\n" + ex.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
