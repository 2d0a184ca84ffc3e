package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import javax.swing.JDialog;

public class HelpAbout extends JDialog {

	public HelpAbout(MainFrame parent) {
		super(parent);
	}
}
