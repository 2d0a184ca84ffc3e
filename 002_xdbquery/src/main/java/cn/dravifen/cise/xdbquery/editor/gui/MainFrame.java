/*
 * Builds and runs the main query editor window: the constructor loads datasources from the
 * configuration, then lays out menus, a toolbar, a metadata tree beside a tabbed editor area, a
 * results panel below and a status bar. Menu items and toolbar buttons that register this frame as
 * listener reach actionPerformed and then doMenuItem, which tests the event source against each
 * field and opens dialogs, generates a query for the selected table, runs the active editor's
 * query, or opens and saves files. The editors list and the tabs are kept at matching indices, and
 * selectedEditor, set by newEditor and by tab change events, picks the editor that run, save and
 * undo/redo act on. A static field holds the last constructed frame, so other classes and the
 * static cursor helpers can reach it.
 */
package cn.dravifen.cise.xdbquery.editor.gui;

import cn.dravifen.cise.xdbquery.editor.config.Configuration;
import cn.dravifen.cise.xdbquery.editor.dialog.HelpAbout;
import cn.dravifen.cise.xdbquery.editor.dialog.ManageDatasources;
import cn.dravifen.cise.xdbquery.editor.dialog.SelectDatasource;
import cn.dravifen.cise.xdbquery.editor.dialog.SelectQueryType;
import cn.dravifen.cise.xdbquery.editor.gui.editor.CloseIcon;
import cn.dravifen.cise.xdbquery.editor.gui.editor.QueryEditor;
import cn.dravifen.cise.xdbquery.editor.gui.mainframe.RedoAction;
import cn.dravifen.cise.xdbquery.editor.gui.mainframe.UndoAction;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasources;
import cn.dravifen.cise.xdbquery.editor.models.JDBCTable;
import cn.dravifen.cise.xdbquery.editor.models.QueryType;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MainFrame extends JFrame implements ActionListener, ChangeListener, InternalFrameListener {

  /**
   * Read for datasources at startup and written back by updateDatasources.
   */
  public Configuration config;

  private JToolBar jToolBar = new JToolBar();

  private JButton toolbarRunQuery;

  private JButton toolbarOpenFile;

  private JButton toolbarSaveFile;

  private JButton toolbarNewFile;

  private JButton toolbarRunQueryDD;

  private JButton toolbarGenXQuery;

  private JButton toolbarGenSQL;

  private JButton toolbarGenCode;

  /**
   * QueryEditor objects in tab order: entry i belongs to tab i, which getActiveEditor and
   * notifyClosedEditor rely on.
   */
  private ArrayList editors;

  /**
   * Index into editors of the active editor, or -1 when none is selected.
   */
  private int selectedEditor;

  private QueryResults queryResults;

  /**
   * Shows the display pane of the most recent query run; it is emptied before each new result is
   * added.
   */
  private JPanel queryResultsPanel;

  private JTabbedPane tabbedEditorSpace;

  private JDesktopPane desktopEditorSpace;

  private JMenuBar menuBar = new JMenuBar();

  private JMenu jMenuFile = new JMenu();

  private JMenu jMenuHelp = new JMenu();

  private JMenuItem fileExitMenuItem;

  private JMenuItem fileOpenQueryMenuItem;

  private JMenuItem fileNewQueryMenuItem;

  private JMenuItem manageDatasourcesMenuItem;

  private JMenuItem fileSaveQueryMenuItem;

  private JMenuItem generateXQueryMenuItem;

  private JMenuItem generateSQLMenuItem;

  private JMenuItem runQueryMenuItem;

  private JMenuItem jMenuHelpAbout = new JMenuItem();

  private JLabel statusBar;

  private UndoAction undoAction;

  private RedoAction redoAction;

  /**
   * The list inside is refilled in place by updateDatasources, so anything holding
   * datasources.datasourceList sees the new entries.
   */
  public JDBCDatasources datasources;

  /**
   * Set by each constructor call, so it holds the most recently built frame.
   */
  private static MainFrame mainFrame;

  public MetaDataTreeListener metaDataTreeListener;

  public JTree metaDataTree;

  public DefaultTreeModel metaDataTreeModel;

  /**
   * Static and only ever incremented, so unsaved editor names keep counting up across all editors
   * and are not reused after a tab closes.
   */
  private static int newFileNumber = 0;

  public MainFrame() {
    // Assigned first so that getMainFrame returns this frame from here on, including during the
    // rest of construction.
    mainFrame = this;
    config = new Configuration();
    datasources = new JDBCDatasources();
    // A failure while loading datasources is only printed; the frame is still built with whatever
    // the list holds.
    try {
      config.getDatasources(datasources);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }

    // Needed so processWindowEvent receives the window closing event and can ask the editors to
    // save.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Any exception while building menus, toolbar or layout is shown in a dialog and construction
    // carries on, so a partly built window can still appear.
    try {
      JPanel contentPane = (JPanel) this.getContentPane();
      setTitle("XDB QueryEditor");

      contentPane.setLayout(new BorderLayout());

      createMenus(contentPane);
      createToolbar(contentPane);
      createGUI(contentPane);
    }
    catch (Exception e) {
      ExceptionDisplay.showException(e);
    }

    // Screen size first, where no window manager maximizes
    setSize(Toolkit.getDefaultToolkit().getScreenSize());
    // Set the application window to maximum size
    setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);

    // No editor exists yet, so no editor is active until newEditor adds one.
    selectedEditor = -1;
  }

  public static MainFrame getMainFrame() {
    return mainFrame;
  }

  public static void main(String[] args) {
    // The frame is created and shown on the event dispatch thread, where Swing components are
    // meant to be built.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new MainFrame().setVisible(true);
      }
    });
  }

  private void createMenus(JPanel contentPane) throws Exception {
    menuBar.add(jMenuFile);
    jMenuFile.setText("File");

    fileNewQueryMenuItem = new JMenuItem("New Query...", KeyEvent.VK_N);
    fileNewQueryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
    fileNewQueryMenuItem.addActionListener(this);
    jMenuFile.add(fileNewQueryMenuItem);

    fileOpenQueryMenuItem = new JMenuItem("Open Query...", KeyEvent.VK_O);
    fileOpenQueryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
    fileOpenQueryMenuItem.addActionListener(this);
    jMenuFile.add(fileOpenQueryMenuItem);

    fileSaveQueryMenuItem = new JMenuItem("Save Query", KeyEvent.VK_S);
    fileSaveQueryMenuItem.addActionListener(this);
    jMenuFile.add(fileSaveQueryMenuItem);
    fileSaveQueryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));

    jMenuFile.addSeparator();
    manageDatasourcesMenuItem = new JMenuItem("Manage Datasources...", KeyEvent.VK_D);
    manageDatasourcesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
    manageDatasourcesMenuItem.addActionListener(this);
    jMenuFile.add(manageDatasourcesMenuItem);
    jMenuFile.addSeparator();

    fileExitMenuItem = new JMenuItem("Exit");
    fileExitMenuItem.addActionListener(this);
    jMenuFile.add(fileExitMenuItem);

    // Edit menu
    JMenu menuEdit = new JMenu("Edit");
    menuBar.add(menuEdit);

    undoAction = new UndoAction();
    undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
    menuEdit.add(undoAction);

    redoAction = new RedoAction();
    // CTRL_MASK and SHIFT_MASK are separate bits, so adding them gives the same mask as combining
    // them, that is Ctrl+Shift+Z.
    redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK + InputEvent.SHIFT_MASK));
    menuEdit.add(redoAction);

    // Each action holds a reference to the other.
    redoAction.undoAction = undoAction;
    undoAction.redoAction = redoAction;

    // Add the standard editor actions to the menu
    HashMap actionMap = new HashMap();
    // This throwaway pane only supplies its editor kit's text actions, indexed here by their NAME
    // value; those text actions act on whichever text component has focus, so the same Cut, Copy
    // and Paste items serve every open editor.
    JEditorPane dummyEditor = new JEditorPane();
    Action[] actionsArray = dummyEditor.getActions();
    for (int i = 0; i < actionsArray.length; i++) {
      Action a = actionsArray[i];
      actionMap.put(a.getValue(Action.NAME), a);
    }

    menuEdit.addSeparator();
    Action action = null;

    action = (Action) actionMap.get(DefaultEditorKit.cutAction);
    // The lookup above already used the kit's own name, so renaming NAME here only changes the
    // menu label.
    action.putValue(Action.NAME, "Cut");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
    menuEdit.add(action);

    action = (Action) actionMap.get(DefaultEditorKit.copyAction);
    action.putValue(Action.NAME, "Copy");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
    menuEdit.add(action);

    action = (Action) actionMap.get(DefaultEditorKit.pasteAction);
    action.putValue(Action.NAME, "Paste");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
    menuEdit.add(action);

    // Generate menu
    JMenu menuGenerate = new JMenu("Generate");
    menuBar.add(menuGenerate);
    generateXQueryMenuItem = new JMenuItem("Generate XQuery for Table", KeyEvent.VK_G);
    generateXQueryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
    generateXQueryMenuItem.addActionListener(this);
    menuGenerate.add(generateXQueryMenuItem);

    generateSQLMenuItem = new JMenuItem("Generate SQL query for Table", KeyEvent.VK_Q);
    generateSQLMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
    generateSQLMenuItem.addActionListener(this);
    menuGenerate.add(generateSQLMenuItem);

    // Run menu
    JMenu menuRun = new JMenu("Run");
    menuBar.add(menuRun);
    runQueryMenuItem = new JMenuItem("Run Query", KeyEvent.VK_R);
    runQueryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    runQueryMenuItem.addActionListener(this);
    menuRun.add(runQueryMenuItem);

    jMenuHelp.setText("Help");
    jMenuHelpAbout.setText("About");
    jMenuHelpAbout.addActionListener(this);
    jMenuHelp.add(jMenuHelpAbout);
    menuBar.add(jMenuHelp);
    // Installed only after all menus have been filled.
    this.setJMenuBar(menuBar);
  }

  /**
   * Every icon goes through createImageIcon, so one missing image file ends the program during
   * startup.
   */
  private void createToolbar(JPanel contentPane) {
    toolbarNewFile = new JButton();
    toolbarNewFile.setToolTipText("New Query");
    toolbarNewFile.addActionListener(this);
    ImageIcon icon = createImageIcon("new_document_16.gif");
    toolbarNewFile.setIcon(icon);
    jToolBar.add(toolbarNewFile);

    toolbarOpenFile = new JButton();
    toolbarOpenFile.setToolTipText("Open a Query");
    toolbarOpenFile.addActionListener(this);
    icon = createImageIcon("open_document_16.gif");
    toolbarOpenFile.setIcon(icon);
    jToolBar.add(toolbarOpenFile);

    toolbarSaveFile = new JButton();
    toolbarSaveFile.setToolTipText("Save Query");
    toolbarSaveFile.addActionListener(this);
    icon = createImageIcon("save_16.gif");
    toolbarSaveFile.setIcon(icon);
    jToolBar.add(toolbarSaveFile);

    jToolBar.addSeparator();

    toolbarGenXQuery = new JButton();
    toolbarGenXQuery.setToolTipText("Generate XQuery for this Table");
    toolbarGenXQuery.setIcon(this.createImageIcon("genXQuery_16.gif"));
    toolbarGenXQuery.addActionListener(this);
    jToolBar.add(toolbarGenXQuery);

    toolbarGenSQL = new JButton();
    toolbarGenSQL.setToolTipText("Generate SQL for this Table");
    toolbarGenSQL.setIcon(this.createImageIcon("genXQuery_S_16.gif"));
    toolbarGenSQL.addActionListener(this);
    jToolBar.add(toolbarGenSQL);

    jToolBar.addSeparator();

    toolbarRunQuery = new JButton();
    toolbarRunQuery.setToolTipText("Run Query");
    toolbarRunQuery.addActionListener(this);
    icon = createImageIcon("arrowright_green_16.gif");
    toolbarRunQuery.setIcon(icon);
    jToolBar.add(toolbarRunQuery);

    jToolBar.addSeparator();

    toolbarGenCode = new JButton();
    toolbarGenCode.setToolTipText("Generate Code for this Query");
    toolbarGenCode.addActionListener(this);
    icon = this.createImageIcon("genCode_16.gif");
    toolbarGenCode.setIcon(icon);
    jToolBar.add(toolbarGenCode);

    contentPane.add(jToolBar, BorderLayout.NORTH);
  }

  private void createGUI(JPanel contentPane) {
    // Create meta data tree
    DefaultMutableTreeNode top = new DefaultMutableTreeNode("Meta Data");

    // The tree starts with only the "Meta Data" root node.
    metaDataTreeModel = new DefaultTreeModel(top);
    metaDataTree = new JTree(metaDataTreeModel);
    DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) metaDataTree.getCellRenderer();
    // Leaf nodes are drawn with no icon, only their text.
    renderer.setLeafIcon(null);
    datasources.populateMetaNodeChildren();
    TreeNode[] nodePath = top.getPath();
    // The root is expanded so its first level of children is visible straight away.
    metaDataTree.expandPath(new TreePath(nodePath));
    // One listener object serves both selection changes and mouse clicks on the tree.
    metaDataTreeListener = new MetaDataTreeListener(this, metaDataTree);

    // With single selection the generate command can read one anchor path as the chosen node.
    metaDataTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    metaDataTree.addTreeSelectionListener(metaDataTreeListener);
    metaDataTree.addMouseListener(metaDataTreeListener);

    JScrollPane metaDataScrollPane = new JScrollPane(metaDataTree);

    // Create query editor space
    editors = new ArrayList();

    tabbedEditorSpace = new JTabbedPane();
    // Keeps selectedEditor in step with the selected tab through stateChanged.
    tabbedEditorSpace.addChangeListener(this);

    // Decide whether to use Tabbed or Desktop Panes
    Component editorSpace = desktopEditorSpace;

    // tabbedEditorSpace has just been created and is non-null here, so the split pane always gets
    // the tabbed pane.
    if (tabbedEditorSpace != null) {
      editorSpace = tabbedEditorSpace;
    }
    JSplitPane splitPaneTop = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, metaDataScrollPane, editorSpace);
    splitPaneTop.setOneTouchExpandable(true);
    // The tree pane starts 150 pixels wide and cannot be dragged below 100 by 50.
    splitPaneTop.setDividerLocation(150);
    {
      Dimension minimumSize = new Dimension(100, 50);
      metaDataScrollPane.setMinimumSize(minimumSize);
    }

    // Set preferred size for the splitter GUI.
    splitPaneTop.setPreferredSize(new Dimension(400, 200));
    splitPaneTop.setBorder(null);

    // Create query Results Panel
    queryResultsPanel = new JPanel(new BorderLayout());

    JSplitPane splitPaneBottom = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitPaneTop, queryResultsPanel);
    splitPaneBottom.setOneTouchExpandable(true);
    // The editor area starts 480 pixels tall, with the results panel taking the rest below.
    splitPaneBottom.setDividerLocation(480);
    getContentPane().add(splitPaneBottom, BorderLayout.CENTER);

    // Set up the status line
    statusBar = new JLabel("");
    statusBar.setMinimumSize(new Dimension(1000, 24));
    getContentPane().add(statusBar, BorderLayout.SOUTH);
  }

  /** Returns an ImageIcon; exits the application if the image is not found. */
  public ImageIcon createImageIcon(String path) {
    // Names are resolved from the classpath root through QueryEditor's class, so "save_16.gif" is
    // looked up as "/images/save_16.gif".
    path = "/images/" + path;
    URL imgURL = QueryEditor.class.getResource(path);
    // A missing image stops the whole program instead of returning an empty icon.
    if (imgURL == null) {
      System.out.println("NULL image URL for path:" + path);
      System.exit(0);
    }
    return new ImageIcon(imgURL);
  }

  public void updateDatasources(ArrayList newDS) {
    // The existing list is cleared and refilled rather than replaced; a null argument just leaves
    // it empty, and the resulting list is then written to the configuration.
    datasources.datasourceList.clear();
    if (newDS != null)
      for (int i = 0; i < newDS.size(); i++) {
        datasources.datasourceList.add(newDS.get(i));
      }
    config.setDatasources(datasources.datasourceList);
  }

  /** return the active QueryEditor */
  private QueryEditor getActiveEditor() {
    // Returns null both when nothing is selected (-1) and when the index is not inside the current
    // list.
    if (selectedEditor >= 0 && selectedEditor < editors.size())
      return (QueryEditor) editors.get(selectedEditor);
    return null;
  }

  /** sets the active editor for undo and redo */
  private void setUndoEditor() {
    // Points the shared undo and redo actions at the active editor's undo manager and refreshes
    // their state; with no active editor they keep the previous manager.
    QueryEditor editor = getActiveEditor();
    if (editor != null) {
      undoAction.setUndoManager(editor.getUndoManager());
      redoAction.setUndoManager(editor.getUndoManager());
      undoAction.updateUndoState();
      redoAction.updateRedoState();
    }
  }

  // ChangeListener (for the tabbedPane)
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();
    if (source == tabbedEditorSpace) {
      // The tab index is used directly as the editor index, and becomes -1 when the last tab is
      // removed.
      int sel = tabbedEditorSpace.getSelectedIndex();
      if (sel >= 0)
        selectedEditor = sel;
      else
        selectedEditor = -1;
      setUndoEditor();
    }
  }

  // ActionListener
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    try {
      // Only SQLException is caught and shown here; any other exception thrown by a command goes
      // on to the event dispatch thread.
      if (source instanceof JMenuItem || source instanceof JButton)
        doMenuItem(source);
    }
    catch (SQLException e1) {
      ExceptionDisplay.showException(e1);
    }
  }

  /**
   * showDialog - pops up a dialog in the center of the MainFrame
   */
  private void showDialog(JDialog dialog) {
    // Centres on the frame: for a 1000 by 800 frame at (0, 0) and a 400 by 300 dialog the location
    // is ((1000-400)/2, (800-300)/2) = (300, 250).
    Dimension dlgSize = dialog.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();

    dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);

    dialog.setModal(true);
    dialog.setResizable(false);
    dialog.pack();
    // Being modal, this call returns only after the dialog closes, so callers can read the
    // dialog's result on the next line.
    dialog.setVisible(true);
  }

  /**
   * doMenuItem performs the user menu command on the given object which can be a JMenuItem or a JButton
   */
  public void doMenuItem(Object source) throws SQLException {
    JDialog dialog = null;

    // The checks below are separate ifs, not else-ifs; each source matches at most one block, and
    // if exit is cancelled the other tests simply find no match.
    if (source == this.fileExitMenuItem) {
      if (closeApplication())
        System.exit(0);
    }

    if (source == this.manageDatasourcesMenuItem) { /* Manage Datasources */
      dialog = new ManageDatasources(this);
      showDialog(dialog);
    }

    if (source == this.generateXQueryMenuItem || source == this.generateSQLMenuItem || source == this.toolbarGenXQuery
        || source == this.toolbarGenSQL) {
      // Generate Query From Table
      // Find If an appropriate node is selected
      JDBCTable selectedTable = null;
      // With single selection this is the selected node; when nothing is selected path is null and
      // the info message is shown.
      TreePath path = metaDataTree.getAnchorSelectionPath();
      if (path != null) {
        DefaultMutableTreeNode selected = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object jdbcObj = selected.getUserObject();
        // Only nodes whose user object is a JDBCTable qualify; any other node gives the same
        // message as no selection.
        if (jdbcObj instanceof JDBCTable)
          selectedTable = (JDBCTable) jdbcObj;
      }
      if (selectedTable == null) {
        JOptionPane.showMessageDialog(this, "Please select a table in the meta data to generate the query for",
            "Generate Query", JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        // The XQuery menu item and button produce XQuery; the SQL item and button produce SQL.
        if (source == this.generateXQueryMenuItem || source == toolbarGenXQuery)
          selectedTable.genXQuery();
        else
          selectedTable.genSQLQuery();
      }
    }

    if (source == this.toolbarRunQuery || source == this.runQueryMenuItem || source == this.toolbarRunQueryDD) {

      if (editors.size() == 0) { return; }

      QueryEditor editor = this.getActiveEditor();
      if (editor != null) {
        this.setStatusMessage("Running query...");
        // The flag passed to runQuery is true only for toolbarRunQueryDD. A null result returns
        // early and leaves the previous results on screen.
        QueryResults queryResults = editor.runQuery(source == this.toolbarRunQueryDD);
        if (queryResults == null)
          return;

        // Old results are removed first, so a result without a display pane leaves the panel
        // empty.
        queryResultsPanel.removeAll();
        if (queryResults.getDisplayPane() != null) {
          queryResultsPanel.add(queryResults.getDisplayPane());
          queryResultsPanel.updateUI();
        }
      }
    }

    if (source == this.fileNewQueryMenuItem || source == this.toolbarNewFile) { /* New Query */
      dialog = new SelectQueryType();
      showDialog(dialog);
    }

    if (source == this.fileOpenQueryMenuItem || source == this.toolbarOpenFile) { /* Open Query */
      QueryFileChooser fc = new QueryFileChooser();
      fc.setDialogType(JFileChooser.OPEN_DIALOG);

      int returnVal = fc.showOpenDialog(this);

      // Process the results.
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File file = fc.getSelectedFile();
        try {
          // The query type is taken from the chosen file; the editor gets no datasource and no
          // initial text, and any failure opening it is shown in a dialog.
          newEditor(null, file, QueryType.getQueryType(file), null);
        }
        catch (Exception ex) {
          ExceptionDisplay.showException(ex);
        }
      }
    }

    if (source == this.fileSaveQueryMenuItem || source == this.toolbarSaveFile) {
      QueryEditor editor = this.getActiveEditor();
      if (editor != null)
        editor.save();
    }

    if (source == jMenuHelpAbout) {
      dialog = new HelpAbout(this);
      this.showDialog(dialog);
    }
  }

  /** Closes the MainFrame application. returns false if the user cancelled the closing */
  private boolean closeApplication() {
    // Asks each editor in list order; the first cancel stops the loop, after earlier editors have
    // already been offered their save.
    Iterator it = this.editors.iterator();
    while (it.hasNext()) {
      QueryEditor editor = (QueryEditor) it.next();
      // offerToSave returning false is treated as the user cancelling.
      boolean cancelled = !editor.offerToSave(true);
      if (cancelled)
        return false;
    }
    return true;
  }

  protected void processWindowEvent(WindowEvent e) {
    // When closing is cancelled the event is not passed on, so the window stays open; otherwise
    // the normal handling runs and the program exits.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      if (closeApplication()) {
        super.processWindowEvent(e);
        System.exit(0);
      }
    }
    else
      super.processWindowEvent(e);
  }

  public JDBCDatasource pickDatasource() {
    // Pick a datasource
    SelectDatasource dsChooser = new SelectDatasource(this, datasources.datasourceList);
    // The dialog is modal, so selectedDatasource is read only after the user has closed it.
    showDialog(dsChooser);
    return dsChooser.selectedDatasource;
  }

  // InternalFrameListener

  public void internalFrameClosing(InternalFrameEvent e) {
  }

  public void internalFrameClosed(InternalFrameEvent e) {
  }

  public void internalFrameOpened(InternalFrameEvent e) {
  }

  public void internalFrameIconified(InternalFrameEvent e) {
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  public void internalFrameActivated(InternalFrameEvent e) {
    JInternalFrame f = e.getInternalFrame();
    Iterator it = editors.iterator();
    while (it.hasNext()) {
      QueryEditor qe = (QueryEditor) it.next();
      if (qe.internalFrame == f) {
        return;
      }
    }
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
  }

  /** newEditor - create a new query editor with the specified query text (optional) */
  public void newEditor(JDBCDatasource ds, File file, QueryType queryType, String initialContents) {
    JEditorPane editorPane = new JEditorPane();

    // Make the font size match the text area
    JTextArea textArea = new JTextArea();
    // The editor pane takes the font of a fresh JTextArea, so query text uses the same font as
    // text areas.
    Font f = textArea.getFont();
    if (f != null) {
      editorPane.setFont(f);
    }

    JScrollPane scroller = new JScrollPane(editorPane);
    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    int newEditorNumber = editors.size();

    String name;
    // Unsaved editors are named typeName + counter + "." + fileExt; with the counter at 0 and a
    // type named Q with extension q, the first one is Q1.q.
    if (file == null) {
      StringBuilder buff = new StringBuilder();
      buff.append(queryType.typeName);
      buff.append(++newFileNumber);
      buff.append(".");
      buff.append(queryType.fileExt);
      name = buff.toString();
    }
    else {
      name = file.getName();
    }

    if (tabbedEditorSpace != null) { // using tabs
      // The scroller is the tab's component, which notifyClosedEditor later matches against each
      // editor's pane.
      Icon icon = new CloseIcon(this, tabbedEditorSpace, scroller);
      // Adding the first tab selects it and fires stateChanged before the editor is in the list,
      // so getActiveEditor still returns null during that event.
      tabbedEditorSpace.addTab(name, icon, scroller, "toolTip");
      QueryEditor editor = new QueryEditor(queryType, ds, file, name, editorPane, undoAction, redoAction, initialContents);
      // Tabs and editors are both appended, so the new editor's index equals the new tab's index.
      selectedEditor = editors.size();
      this.editors.add(editor);
      // Selecting a tab that is already selected fires no change event, so setUndoEditor is also
      // called directly on the next line.
      tabbedEditorSpace.setSelectedIndex(this.selectedEditor);
      setUndoEditor();
      // Focus goes to the new editor so typing and the focus-based Cut, Copy and Paste actions
      // target it.
      editorPane.requestFocusInWindow();
    }
    else { // using Internal Frames
      JInternalFrame frame = new JInternalFrame(name, true, true, true, true);
      frame.setVisible(true);
      desktopEditorSpace.add(frame);
      frame.setSize(desktopEditorSpace.getSize());
      frame.getContentPane().add(scroller);
    }
  }

  /**
   * notifyClosedEditor - process the closing of a tab
   */
  public void notifyClosedEditor(JComponent tabbedComponent) {
    // Search the editors list for the component to close
    for (int i = 0; i < editors.size(); i++) {
      QueryEditor ed = (QueryEditor) editors.get(i);
      // editPane's parent is its viewport and the viewport's parent is the scroller that newEditor
      // added as the tab.
      Component container = ed.editPane.getParent().getParent();
      if (container == tabbedComponent) {
        // Found the container

        // Offer to save the file
        boolean closed = ed.offerToSave(true);

        // The tab and the editor are removed only if offerToSave reports that the close goes
        // ahead. The editor goes first, so the tab change that the removal fires finds the
        // remaining editors.
        if (closed) {
          editors.remove(ed);
          tabbedEditorSpace.remove(tabbedComponent);
        }
      }
    }
  }

  /**
   * updateEditorState -- sets the tab title of the given editor to its document name
   */
  public void updateEditorState(QueryEditor editor) {
    // Get the tab number for this editor
    for (int t = 0; t < tabbedEditorSpace.getTabCount(); t++) {
      // Walks from the tab's scroll pane to its first child, the viewport, and then to the
      // viewport's view, renaming each tab whose view is this editor's pane.
      Container c = (Container) tabbedEditorSpace.getComponentAt(t);
      c = (Container) c.getComponent(0); // scroller
      c = (Container) c.getComponent(0); // JViewport
      if (c == editor.editPane) {
        tabbedEditorSpace.setTitleAt(t, editor.documentName);
      }
    }
  }

  /**
   * setStatusMessage - sets the given status message
   */
  public void setStatusMessage(String message) {
    statusBar.setText(message);
    Rectangle r = statusBar.getBounds();
    // Paints the label at once, so the message shows even when called on the event thread just
    // before long work, such as running a query, holds up normal repaints.
    statusBar.paintImmediately(r);
  }

  public static void setWaitCursor() {
    // Works through the static frame, so a MainFrame must have been constructed before this is
    // called; the same holds for clearWaitCursor.
    getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public static void clearWaitCursor() {
    getMainFrame().setCursor(Cursor.getDefaultCursor());
  }
}
