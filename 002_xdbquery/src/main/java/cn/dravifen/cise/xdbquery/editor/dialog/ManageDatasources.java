/*
 * Lets the user add, edit, delete and test JDBC datasources on a working copy, and hands that copy
 * to the main frame only when Ok is pressed. The constructor fills localDatasources with cloneDS()
 * results taken from the parent frame's list, and DSListModel shows names read straight from that
 * list. New and Edit open a modal DatasourceDetailsDialog, and updateDatasource applies a new or
 * changed entry by name, clears the default flag on the others when needed, and rebuilds the list
 * model. Ok passes the local list to parent.updateDatasources, while Cancel or closing the window
 * only disposes the dialog.
 */
package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListDataListener;

public class ManageDatasources extends JDialog implements ActionListener {

	JButton okBut, cancelBut;


	JButton newBut, editBut, deleteBut, testBut;

	ImageIcon image1=new ImageIcon();

	private JList datasources;

	private MainFrame parent;

	/**
	 * Working copy that every action edits; DSListModel reads it through its md reference, so it
	 * must be filled before jbInit builds the list.
	 */
	private ArrayList localDatasources;

	public ManageDatasources(MainFrame parent) {
		super(parent);
		this.parent=parent;
		// copy the datasources list from the parent frame to a local list
		localDatasources=new ArrayList();
		for(int i=0;i	< parent.datasources.datasourceList.size();i++)
			{
			JDBCDatasource ds= (JDBCDatasource)parent.datasources.datasourceList.get(i);
			JDBCDatasource newDs=ds.cloneDS();
			localDatasources.add(newDs);
		}

		// Needed so processWindowEvent below receives window events and can treat a close as
		// Cancel, even though no WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		}
	}

	private void jbInit() throws Exception
	{
		setTitle("Manage Datasource");
		Container cp=getContentPane();
		SpringLayout layout=new SpringLayout();
		cp.setLayout(layout);
		int hspace=5;int vspace=12;

		// SELECT DATASOURCES
		datasources=new JList(new DSListModel(this));
		datasources.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click replays the Edit button through actionPerformed, so it gets the
				// same no-selection warning and opens the details dialog for the selected entry.
				if(e.getClickCount()==2) //EDIT DATASOURCE
					ManageDatasources.this.actionPerformed(new ActionEvent(editBut,0,null));
			}			
		}
		);
		datasources.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane listScroller = new JScrollPane(datasources);
		listScroller.setPreferredSize(new Dimension(250, 200));
		cp.add(listScroller);
		layout.putConstraint(SpringLayout.WEST,listScroller,hspace,SpringLayout.WEST,cp);
		layout.putConstraint(SpringLayout.NORTH,listScroller,vspace,SpringLayout.NORTH,cp);


		// NEW DATASOURCE
		newBut=new JButton ("New Datasource...  ");
		newBut.addActionListener(this);
		cp.add(newBut);
		layout.putConstraint(SpringLayout.NORTH,newBut,vspace,SpringLayout.NORTH,cp);
		layout.putConstraint(SpringLayout.WEST,newBut,hspace,SpringLayout.EAST,listScroller);

		// EDIT DATASOURCE
		editBut=new JButton ("Edit Datasource...  ");
		editBut.addActionListener(this);
		cp.add(editBut);
		layout.putConstraint(SpringLayout.NORTH,editBut,vspace,SpringLayout.SOUTH,newBut);
		layout.putConstraint(SpringLayout.WEST,editBut,hspace,SpringLayout.EAST,listScroller);


		// DELETE DATASOURCE
		deleteBut=new JButton ("Delete Datasource...");
		deleteBut.addActionListener(this);
		cp.add(deleteBut);
		layout.putConstraint(SpringLayout.NORTH,deleteBut,vspace,SpringLayout.SOUTH,editBut);
		layout.putConstraint(SpringLayout.WEST,deleteBut,hspace,SpringLayout.EAST,listScroller);

		
		// TEST DATASOURCE
		testBut=new JButton ("Test Datasource");
		testBut.addActionListener(this);
		cp.add(testBut);
		layout.putConstraint(SpringLayout.NORTH,testBut,vspace*4,SpringLayout.SOUTH,deleteBut);
		layout.putConstraint(SpringLayout.WEST,testBut,hspace,SpringLayout.EAST,listScroller);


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


		// Tying the content pane's east and south edges to the components lets pack() size the
		// dialog: 5 px right of the New button and 12 px below Ok.
		layout.putConstraint(SpringLayout.EAST,cp,hspace,SpringLayout.EAST,newBut);layout.putConstraint(SpringLayout.SOUTH,cp,vspace,SpringLayout.SOUTH,okBut);

		pack();
	}	

	/**
	 * Finds ds by name. An editMode of 0 appends it only if no entry has that name, and any other
	 * value replaces the entry that has that name. Returns an error text on a conflict, or null
	 * after the change is applied.
	 */
	public String updateDatasource(JDBCDatasource ds,int editMode)
	{
		int len=localDatasources.size();
		int i=0,curSelected=datasources.getSelectedIndex();
		for(i=0;i	< len;i++)
		{
			String name=((JDBCDatasource)localDatasources.get(i)).name;
			if(name.equals(ds.name))
			break;
		}
		if(editMode==0) // NEW
			if(i< len) // DATASOURCE ALREADY EXISTS
				return "Datasource "+ds.name+" already exists";
			else
				localDatasources.add(ds);
		else // EDIT
			if(i>= len) // DATASOURCE DOES NOT EXISTS
				return "Datasource "+ds.name+" does not exist";
			else
				localDatasources.set(i,ds);

		// A NEW DEFAULT MAKES ALL OTHER DATASOURCES NON-DEFAULT
			for(i=0;i<len;i++)
		{
			JDBCDatasource ds1=(JDBCDatasource)localDatasources.get(i);
			String name=ds1.name;
			// len is the size before any append, so a newly added ds is not visited; it would be
			// skipped by name anyway. Example: with A marked default and B not, saving B as
			// default clears A's flag.
			if(ds.defaultJDBCConnection && !name.equals(ds.name))
				ds1.defaultJDBCConnection=false;
		}

		// DSListModel never notifies listeners, so the JList only sees the change once a new model
		// is installed; setModel also clears the selection.
		datasources.setModel(new DSListModel(this)); // RESET THE MODEL
		// curSelected was read before the reset, so an edit keeps the same row highlighted; after
		// a New nothing stays selected.
		if(editMode==1) // EDIT THE EXISTING ITEM
			if(curSelected>=0)
				datasources.setSelectedIndex(curSelected);

		return null; // SUCCESSFULLY COMPLETED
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
		// Edit, Delete and Test all act on the selected row, so they stop here with a warning when
		// getSelectedIndex() is -1.
		if((ae.getSource()==editBut || ae.getSource()==deleteBut || ae.getSource()==testBut) && datasources.getSelectedIndex()< 0)
			{JOptionPane.showMessageDialog(this, "Please select a datasource", "", JOptionPane.WARNING_MESSAGE);return;}

		if (ae.getSource() == newBut  || ae.getSource()==editBut)
		{
			JDBCDatasource existDS=null;
			// For New, existDS stays null.
			if(ae.getSource()==editBut && datasources.getSelectedIndex()>=0)
				existDS=(JDBCDatasource)localDatasources.get(datasources.getSelectedIndex());
			JDialog edialog=new DatasourceDetailsDialog(this,existDS);	
			Dimension dimdialog=edialog.getPreferredSize();
			Dimension dimme =this.getSize();
			Point p=this.getLocation();
			// Centres the details dialog over this one: this dialog at 400x260 placed at (100,50),
			// with a 300x200 child, gives (150,80).
			edialog.setLocation((dimme.width - dimdialog.width) / 2 + p.x,(dimme.height - dimdialog.height) / 2 + p.y);
			edialog.setModal(true);
			edialog.setResizable(false);
			edialog.pack();
			// The dialog is modal, so show() blocks until it is closed before this method goes on.
			edialog.show();
		}

		if (ae.getSource() == deleteBut)
        {
            int res=JOptionPane.showConfirmDialog(null,"Delete datasource?","Delete datasource?",JOptionPane.YES_NO_OPTION);
            if(res==JOptionPane.YES_OPTION)
            {
			   // The JList index matches the localDatasources index because DSListModel reads the
			   // list in order.
			   localDatasources.remove(datasources.getSelectedIndex()); // REMOVE THE DATASOURCE FROM LIST
               datasources.setModel(new DSListModel(this)); // RESET THE MODEL
            }
		}
		
		if (ae.getSource() == testBut)
        {
			// Tests the entry in the local copy, so unsaved edits made in this dialog are what
			// gets tested.
			JDBCDatasource ds=(JDBCDatasource)localDatasources.get(datasources.getSelectedIndex());
			ds.testDatasource();
		}


		if(ae.getSource()==okBut) // COMMIT THE DATASOURCE UPDATES (IN THE LOCAL LIST) TO THE MODEL
        {
			// This is the only place the parent receives the changes; Cancel and the window close
			// skip it.
			parent.updateDatasources(localDatasources);
			cancel();
		}

		if (ae.getSource() == cancelBut) // CANCEL
		cancel();
	}



	/**
	 * Read-only adapter over localDatasources that shows each datasource's name; listener
	 * registration is ignored, so any update needs a new model instance.
	 */
	class DSListModel implements ListModel
	{
		private ManageDatasources md;

		public DSListModel(ManageDatasources md) {
			this.md = md;
		}

		public void addListDataListener(ListDataListener ldl)
		{
		}
		public Object getElementAt(int index)
		{
			return ((JDBCDatasource)md.localDatasources.get(index)).name;
		}
		public int getSize()
		{
			return md.localDatasources.size();
		}
		public void removeListDataListener(ListDataListener ldl)
		{
		}
	}

}
