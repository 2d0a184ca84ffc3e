/*
 * Shows the product name and version from Util as one label, with an Ok button under it, laid out
 * with SpringLayout and sized by pack. Ok and the window's close box both dispose the dialog.
 */
package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;
import cn.dravifen.cise.xdbquery.util.Util;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

/**
 * Help > About: the product name and version with an Ok button.
 */
public class HelpAbout extends JDialog implements ActionListener {

	JButton okBut;

	public HelpAbout(MainFrame parent) {
		super(parent);

		// This lets processWindowEvent see WINDOW_CLOSING and route it through cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		}
	}

	private void jbInit() throws Exception
	{
		setTitle("About");
		Container cp=getContentPane();
		SpringLayout layout=new SpringLayout();
		cp.setLayout(layout);
		int hspace=16;int vspace=12;

		// PRODUCT AND VERSION
		JLabel productLabel=new JLabel(Util.getProductName()+" "+Util.getProductVersion());
		cp.add(productLabel);
		layout.putConstraint(SpringLayout.WEST,productLabel,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,productLabel,vspace,SpringLayout.NORTH,cp);

		// OK BUT
		okBut=new JButton("Ok");okBut.addActionListener(this);
		cp.add(okBut);
		layout.putConstraint(SpringLayout.WEST,okBut,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,okBut,vspace,SpringLayout.SOUTH,productLabel);

		// The pane's east edge follows the label, so the width is 16 + label width + 16. The south
		// edge follows the Ok button.
		layout.putConstraint(SpringLayout.EAST,cp,hspace,SpringLayout.EAST,productLabel);layout.putConstraint(SpringLayout.SOUTH,cp,vspace,SpringLayout.SOUTH,okBut);

		pack();
	}

	protected void processWindowEvent(WindowEvent we)
	{
		if(we.getID()==WindowEvent.WINDOW_CLOSING)
			cancel();

		super.processWindowEvent(we);
	}

	void cancel() {
		dispose();
	}

	public void actionPerformed(ActionEvent ae)
	{
		if(ae.getSource()==okBut)
			cancel();
	}
}
