/*
 * Shows the datasources of a given list by name and lets the user pick one. Ok or a double-click
 * stores the chosen entry in selectedDatasource and disposes the dialog. Cancel or closing the
 * window disposes it and leaves that field null. The list is read directly through DSListModel,
 * without being copied.
 */
package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListDataListener;

public class SelectDatasource extends JDialog implements ActionListener {

	JButton okBut, cancelBut;

	private JList datasourceList;
	
	private MainFrame parent;
	
	/**
	 * The list passed to the constructor, shared rather than copied; JList indices map straight
	 * onto it.
	 */
	private ArrayList datasources;

	/**
	 * Stays null when the dialog is cancelled or closed, and is set only when Ok succeeds with a
	 * row selected.
	 */
	public JDBCDatasource selectedDatasource;
	
	public SelectDatasource(MainFrame parent,ArrayList ds) {
		super(parent);
		this.parent=parent;
		datasources=ds;
	
		// Lets processWindowEvent handle the close box as Cancel.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		}
	}

	private void jbInit() throws Exception
	{
		setTitle("Select Datasource");
		Container cp=getContentPane();
		SpringLayout layout=new SpringLayout();
		cp.setLayout(layout);
		int hspace=5;int vspace=12;

		// SELECT DATASOURCES
		datasourceList=new JList(new DSListModel(this));
		datasourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		datasourceList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click goes through the Ok path, so it picks the selected row and closes
				// the dialog.
				if(e.getClickCount()==2) // SELECT DATASOURCE
					SelectDatasource.this.actionPerformed(new ActionEvent(okBut,0,null));
			}			
		}
		);
		
		JScrollPane listScroller = new JScrollPane(datasourceList);
		listScroller.setPreferredSize(new Dimension(250, 200));
		cp.add(listScroller);
		layout.putConstraint(SpringLayout.WEST,listScroller,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,listScroller,vspace,SpringLayout.NORTH,cp);

		// OK BUT
		okBut=new JButton("Ok");okBut.addActionListener(this);
		cp.add(okBut);
		layout.putConstraint(SpringLayout.WEST,okBut,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,okBut,vspace,SpringLayout.SOUTH,listScroller);

		// CANCEL BUT
		cancelBut=new JButton("Cancel");cancelBut.addActionListener(this);
		cp.add(cancelBut);
		layout.putConstraint(SpringLayout.WEST,cancelBut,hspace,SpringLayout.EAST,okBut);
		layout.putConstraint(SpringLayout.NORTH,cancelBut,vspace,SpringLayout.SOUTH,listScroller);
		
	
		// The content pane's width follows the list, with its east edge 5 px past the scroller,
		// and its height ends 12 px below Ok.
		layout.putConstraint(SpringLayout.EAST,cp,hspace,SpringLayout.EAST,listScroller);layout.putConstraint(SpringLayout.SOUTH,cp,vspace,SpringLayout.SOUTH,okBut);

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
		// Ok with no selection (index -1) warns and leaves the dialog open; without this check,
		// get(-1) would throw.
		if(ae.getSource()==okBut && datasourceList.getSelectedIndex()< 0)
			{JOptionPane.showMessageDialog(this, "Please select a datasource", "", JOptionPane.WARNING_MESSAGE);return;}

		if(ae.getSource()==okBut) {
            selectedDatasource= (JDBCDatasource)datasources.get(datasourceList.getSelectedIndex());
			cancel();
		}

		if (ae.getSource() == cancelBut) // CANCEL
		cancel();
	}



	/**
	 * Read-only list model that shows each datasource's name; its listener methods are empty, so
	 * the model never reports changes.
	 */
	class DSListModel implements ListModel {
		private final SelectDatasource md;

		public DSListModel(SelectDatasource md) {
			this.md = md;
		}

		public Object getElementAt(int index) {
			return ((JDBCDatasource)md.datasources.get(index)).name;
		}
		public int getSize() {
			return md.datasources.size();
		}
		public void addListDataListener(ListDataListener listener) {

		}
		public void removeListDataListener(ListDataListener listener) {

		}
	}

}
