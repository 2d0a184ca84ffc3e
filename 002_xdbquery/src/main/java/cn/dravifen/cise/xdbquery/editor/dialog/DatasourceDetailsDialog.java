/*
 * Builds the add-or-edit form for one datasource and reports the result back to the parent. The
 * five labelled fields, the default checkbox and the Ok and Cancel buttons are placed with
 * SpringLayout constraints relative to the pane and to each other, and pack then sizes the dialog
 * from them. On Ok a fresh JDBCDatasource is built from the current field values, and the parent's
 * answer decides whether the dialog closes. Cancel and the window's close box both just dispose
 * it.
 */
package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Name, driver class, URL, user, password and default flag of one datasource. existDS null adds a
 * new datasource, otherwise the fields start from existDS and Ok replaces it. Ok hands the result
 * to ManageDatasources.updateDatasource and stays open while that returns a message.
 */
public class DatasourceDetailsDialog extends JDialog implements ActionListener {

	JButton okBut, cancelBut;

	JTextField nameField, driverClassField, driverURLField, userField;

	JPasswordField passwordField;

	JCheckBox defaultCheck;

	private ManageDatasources parent;

	private JDBCDatasource existDS;

	/**
	 * Window events are enabled so processWindowEvent sees WINDOW_CLOSING; a failure while
	 * building the components is shown to the user rather than thrown out of the constructor.
	 */
	public DatasourceDetailsDialog(ManageDatasources parent, JDBCDatasource existDS) {
		super(parent);
		this.parent=parent;
		this.existDS=existDS;

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		}
	}

	private void jbInit() throws Exception
	{
		setTitle(existDS==null ? "New Datasource" : "Edit Datasource");
		Container cp=getContentPane();
		SpringLayout layout=new SpringLayout();
		cp.setLayout(layout);
		int hspace=5;int vspace=12;

		nameField=new JTextField();
		driverClassField=new JTextField();
		driverURLField=new JTextField();
		userField=new JTextField();
		passwordField=new JPasswordField();
		defaultCheck=new JCheckBox("Default datasource");
		// Edit mode copies every property of existDS into its control, so Ok with no changes
		// rebuilds an equal datasource.
		if(existDS!=null)
		{
			nameField.setText(existDS.name);
			driverClassField.setText(existDS.driverClass);
			driverURLField.setText(existDS.driverURL);
			userField.setText(existDS.defaultUser);
			passwordField.setText(existDS.defaultPassword);
			defaultCheck.setSelected(existDS.defaultJDBCConnection);
		}

		// ONE LABELLED FIELD PER ROW
		String[] labels={"Name:","Driver class:","URL:","User:","Password:"};
		// Labels and fields are paired by index, so both arrays must keep the same length and
		// order; the loop counts over fields only.
		JComponent[] fields={nameField,driverClassField,driverURLField,userField,passwordField};
		JComponent above=null;
		for(int i=0;i<fields.length;i++)
		{
			JLabel label=new JLabel(labels[i]);
			cp.add(label);
			layout.putConstraint(SpringLayout.WEST,label,hspace,SpringLayout.WEST,cp);
			fields[i].setPreferredSize(new Dimension(300, 24));
			cp.add(fields[i]);
			// Every field starts 90 pixels from the pane's left edge, a fixed column that leaves
			// room for the labels. The first field sits vspace (12) below the top, and each later
			// one sits hspace (5) below the field above it.
			layout.putConstraint(SpringLayout.WEST,fields[i],90,SpringLayout.WEST,cp);
			if(above==null)
				layout.putConstraint(SpringLayout.NORTH,fields[i],vspace,SpringLayout.NORTH,cp);
			else
				layout.putConstraint(SpringLayout.NORTH,fields[i],hspace,SpringLayout.SOUTH,above);
			// Each label is centred vertically on its field, so labels need no NORTH constraint of
			// their own.
			layout.putConstraint(SpringLayout.VERTICAL_CENTER,label,0,SpringLayout.VERTICAL_CENTER,fields[i]);
			above=fields[i];
		}

		// DEFAULT DATASOURCE
		cp.add(defaultCheck);
		layout.putConstraint(SpringLayout.WEST,defaultCheck,90,SpringLayout.WEST,cp);
		// The checkbox hangs under passwordField because that is the last field the loop placed.
		layout.putConstraint(SpringLayout.NORTH,defaultCheck,hspace,SpringLayout.SOUTH,passwordField);

		// OK BUT
		okBut=new JButton("Ok");okBut.addActionListener(this);
		cp.add(okBut);
		layout.putConstraint(SpringLayout.WEST,okBut,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,okBut,vspace,SpringLayout.SOUTH,defaultCheck);

		// CANCEL BUT
		cancelBut=new JButton("Cancel");cancelBut.addActionListener(this);
		cp.add(cancelBut);
		// Cancel shares Ok's row, hspace to the right of it.
		layout.putConstraint(SpringLayout.WEST,cancelBut,hspace,SpringLayout.EAST,okBut);
		layout.putConstraint(SpringLayout.NORTH,cancelBut,vspace,SpringLayout.SOUTH,defaultCheck);

		// The pane's east edge follows nameField and its south edge follows the Ok button, which
		// gives pack a preferred size. The width works out as 90 + 300 + 5 = 395 pixels.
		layout.putConstraint(SpringLayout.EAST,cp,hspace,SpringLayout.EAST,nameField);layout.putConstraint(SpringLayout.SOUTH,cp,vspace,SpringLayout.SOUTH,okBut);

		pack();
	}

	/**
	 * Closing the window goes through cancel before the default handling runs.
	 */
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
		{
			JDBCDatasource ds=new JDBCDatasource(nameField.getText(),driverClassField.getText(),driverURLField.getText(),
					userField.getText(),new String(passwordField.getPassword()),defaultCheck.isSelected());
			// The mode is 0 for a new datasource and 1 for an edit. A non-null message rejects the
			// values and keeps the dialog open for correction.
			String msg=parent.updateDatasource(ds,existDS==null ? 0 : 1);
			if(msg!=null)
				JOptionPane.showMessageDialog(this, msg, "", JOptionPane.WARNING_MESSAGE);
			else
				cancel();
		}

		// This is a separate test rather than an else, which is harmless because an event has only
		// one source.
		if (ae.getSource() == cancelBut) // CANCEL
		cancel();
	}
}
