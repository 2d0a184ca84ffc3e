/*
 * Drives the running editor window through its menus, toolbar, dialogs, metadata tree and tabs,
 * one test per user job, and checks what each job leaves on screen, in the saved datasource
 * settings and in files on disk. Each test works on the shared frame from EditorTestSupport. Swing
 * state is changed only inside onEdt or later, so the event thread applies each change in order,
 * and dialogs are waited for by title before their buttons are pressed. Three private helpers
 * supply input that a plain button press cannot give: popup opens a tree node's context menu,
 * choose answers a file chooser, and closeTab clicks a close icon painted on a tab.
 */
package cn.dravifen.cise.xdbquery.editor;

import cn.dravifen.cise.xdbquery.editor.config.Configuration;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasources;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test per editor job, on the real MainFrame. */
public class MainFrameJobsTest extends EditorTestSupport {

  @Test
  public void startShowsMenusToolbarTreeAndStatusBar() throws Exception {
    assertTrue(frame.isShowing() && frame.getWidth() > 400);
    // Each menu title is followed by one space, so the expected string ends in a space.
    String menus = "";
    for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
      menus += frame.getJMenuBar().getMenu(m).getText() + " ";
    assertEquals("File Edit Generate Run Help ", menus);
    JToolBar bar = findIn(frame, JToolBar.class, null);
    assertEquals(7, bar.getComponentCount() - 3);
    assertEquals(16, findIn(bar, JButton.class, "Run Query").getIcon().getIconWidth());
    // select returns the TreePath to the node, and its toString lists the nodes from the root
    // down, so this shows the H2DB datasource under the JDBC Datasources node.
    assertEquals("[Meta Data, JDBC Datasources, H2DB]", select("H2DB").toString());
    // The status bar is the label in the content pane's SOUTH region; runSqlCommandsInOrder reads
    // its text the same way.
    assertTrue(((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH) instanceof JLabel);
  }

  @Test
  public void manageDatasourcesKeepsChangesAcrossRestart() throws Exception {
    click(menuItem("File", "Manage Datasources..."));
    JDialog manage = dialog("Manage Datasource");
    press(manage, "New Datasource...  ");
    JDialog details = dialog("New Datasource");
    // The fields are filled on the event thread in dialog order: name, driver, URL and user. The
    // edit step below reads index 2 as the URL.
    onEdt(() -> {
      JTextField[] f = fields(details);
      f[0].setText("Second");
      f[1].setText("org.h2.Driver");
      f[2].setText("jdbc:h2:mem:second");
      f[3].setText("sa");
      findIn(details, JCheckBox.class, "Default datasource").setSelected(true);
      return null;
    });
    press(details, "Ok");
    JList list = findIn(manage, JList.class, null);
    // The new entry lands at index 1, after the datasource that was already configured.
    assertEquals("Second", onEdt(() -> list.getModel().getElementAt(1)));
    assertFalse(details.isShowing());

    onEdt(() -> { list.setSelectedIndex(1); return null; });
    // A click count of 2 on the selected row opens the edit dialog. later posts the event so it is
    // dispatched on the event thread, after the selection above.
    later(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
    JDialog edit = dialog("Edit Datasource");
    assertEquals("jdbc:h2:mem:second", onEdt(() -> fields(edit)[2].getText()));
    assertTrue(findIn(edit, JCheckBox.class, "Default datasource").isSelected());
    onEdt(() -> { fields(edit)[2].setText("jdbc:h2:mem:edited"); return null; });
    press(edit, "Ok");
    // The test connects with the edited URL. An in-memory H2 URL creates its database on first
    // connect, so the test reports OK.
    press(manage, "Test Datasource");
    press(dialog("Datasource Second test completed OK"), "OK");

    // Index 0 is the H2DB entry, so deleting it leaves Second as the only datasource.
    onEdt(() -> { list.setSelectedIndex(0); return null; });
    press(manage, "Delete Datasource...");
    press(dialog("Delete datasource?"), "Yes");
    assertEquals(1, (int) onEdt(() -> list.getModel().getSize()));
    press(manage, "Ok");
    assertEquals(1, frame.datasources.datasourceList.size());

    // Cancel drops the changes
    click(menuItem("File", "Manage Datasources..."));
    JDialog again = dialog("Manage Datasource");
    onEdt(() -> { findIn(again, JList.class, null).setSelectedIndex(0); return null; });
    press(again, "Delete Datasource...");
    press(dialog("Delete datasource?"), "Yes");
    press(again, "Cancel");
    // Cancel throws away the delete made in this dialog, so the frame still holds one datasource.
    assertEquals(1, frame.datasources.datasourceList.size());

    // a restart reads them back
    JDBCDatasources restored = new JDBCDatasources();
    // A fresh Configuration reads the settings back, and Second keeps its edited URL and its
    // default flag. This shows that Ok wrote them out.
    new Configuration().getDatasources(restored);
    JDBCDatasource ds = (JDBCDatasource) restored.datasourceList.get(0);
    assertEquals(1, restored.datasourceList.size());
    assertEquals("Second jdbc:h2:mem:edited sa true", ds.name + " " + ds.driverURL + " " + ds.defaultUser + " " + ds.defaultJDBCConnection);

    // a first start without a settings file has no datasources
    System.setProperty("xdbquery.config", new File(tmp, "none.xml").getPath());
    JDBCDatasources none = new JDBCDatasources();
    new Configuration().getDatasources(none);
    assertEquals(0, none.datasourceList.size());
  }

  @Test
  public void metadataTreeShowsColumnsAndRefreshes() throws Exception {
    // The quoted identifier keeps the schema name lower case, so the tree lists its tables as s.A
    // and s.B after PUBLIC.T.
    sql(dbUrl, "CREATE SCHEMA \"s\"; CREATE TABLE \"s\".A(X INT); CREATE TABLE \"s\".B(X INT)");
    TreePath table = select("H2DB", catalog(), "BASE TABLE", "PUBLIC.T");
    String tables = children(table.getParentPath());
    // endsWith is used because other tables may come before PUBLIC.T in the list.
    assertTrue(tables, tables.endsWith("PUBLIC.T, s.A, s.B]"));
    assertEquals("[ID [INTEGER (32), NotNullable], NAME [CHARACTER VARYING (20)]]", children(table));
    // The column is added outside the editor, so the tree shows it only after Refresh rebuilds the
    // node's children.
    sql(dbUrl, "ALTER TABLE T ADD COLUMN X INT");
    popup(table, "Refresh");
    assertEquals("[ID [INTEGER (32), NotNullable], NAME [CHARACTER VARYING (20)], X [INTEGER (32)]]", children(table));
  }

  private String children(TreePath path) throws Exception {
    // Lists the node's children by their toString, read on the event thread.
    return onEdt(() -> java.util.Collections.list(((DefaultMutableTreeNode) path.getLastPathComponent()).children()).toString());
  }

  /** Opens the node's popup menu with the popup trigger and clicks the item. */
  protected void popup(TreePath path, String item) throws Exception {
    onEdt(() -> {
      Rectangle r = frame.metaDataTree.getPathBounds(path);
      // A MOUSE_PRESSED with button 3 and the popup-trigger flag set, 5 pixels inside the row
      // bounds, is a right press on that node.
      frame.metaDataTree.dispatchEvent(new MouseEvent(frame.metaDataTree, MouseEvent.MOUSE_PRESSED, 0,
          InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
      return null;
    });
    JMenuItem menuItem = null;
    // The loop polls up to 50 times, 100 ms apart, about 5 seconds in all, because the popup
    // appears only after the event thread handles the press. The popup may sit in its own window,
    // so every showing window is searched.
    for (int tries = 0; tries < 50 && menuItem == null; tries++) {
      Thread.sleep(100);
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        JPopupMenu p = w.isShowing() ? find(w, JPopupMenu.class, null) : null;
        if (p != null && p.isShowing())
          menuItem = findIn(p, JMenuItem.class, item);
      }
    }
    click(menuItem);
  }

  @Test
  public void generateQueriesForSelectedTable() throws Exception {
    // With no table selected, the generate command only warns and opens no tab.
    click(menuItem("Generate", "Generate XQuery for Table"));
    press(dialog("Please select a table"), "OK");
    assertEquals(0, tabs().getTabCount());

    TreePath table = select("H2DB", catalog(), "BASE TABLE", "PUBLIC.T");
    click(findIn(frame, JButton.class, "Generate SQL for this Table"));
    // The SQL names the table by catalog, schema and table, and it lists every column.
    assertEquals("SELECT ID, NAME FROM " + catalog() + ".PUBLIC.T", editor().getText());
    run();
    assertEquals(2, findIn(frame, JTable.class, null).getRowCount());

    popup(table, "Generate XQuery query for this table");
    // The XQuery names the datasource first, then the same catalog, schema and table inside
    // collection().
    assertEquals("collection('H2DB:" + catalog() + ".PUBLIC.T')", editor().getText());
    click(menuItem("Generate", "Generate SQL query for Table"));
    // Each generate opens its own tab, so SQL, XQuery and SQL again make three.
    assertEquals(3, tabs().getTabCount());
  }

  @Test
  public void newOpenSaveCloseAndExit() throws Exception {
    File xq = new File(tmp, "a.xq");
    Files.write(xq.toPath(), "collection('T')".getBytes());
    click(menuItem("File", "Open Query..."));
    choose("Open", xq);
    assertEquals("a.xq", tabs().getTitleAt(0));
    assertEquals("collection('T')", editor().getText());
    // A new Configuration sees the opened file's folder as lastSelectedFile, so opening a file
    // stores that folder in the settings at once.
    Configuration restarted = new Configuration();
    restarted.getDatasources(new JDBCDatasources());
    assertEquals(tmp, restarted.lastSelectedFile);

    click(findIn(frame, JButton.class, "New Query"));
    JDialog type = dialog("Query Type");
    onEdt(() -> { findIn(type, javax.swing.JComboBox.class, null).setSelectedItem("SQL"); return null; });
    press(type, "Ok");
    // A new SQL query is titled SQL, then digits, then .sql.
    assertTrue(tabs().getTitleAt(1).matches("SQL\\d+\\.sql"));
    onEdt(() -> { editor().setText("SELECT 1"); return null; });
    File sqlFile = new File(tmp, "q.sql");
    // The file is written first, so Save meets an existing file and asks before overwriting it.
    Files.write(sqlFile.toPath(), "old".getBytes());
    click(menuItem("File", "Save Query"));
    // choose returns the folder the chooser started in, which must be the folder remembered from
    // the open.
    assertEquals(tmp, choose("Save", sqlFile));
    press(dialog("File q.sql already exists"), "Yes");
    assertEquals("SELECT 1", new String(Files.readAllBytes(sqlFile.toPath())));
    assertEquals("q.sql", tabs().getTitleAt(1));
    // a close icon paints on its own copy: the tab strip's Graphics keeps its origin for the next tabs
    java.awt.Graphics2D g = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
    onEdt(() -> { tabs().getIconAt(1).paintIcon(tabs(), g, 5, 5); return null; });
    assertTrue(g.getTransform().isIdentity());

    // closing a changed tab offers to save: cancel keeps it, no drops it, yes saves it
    onEdt(() -> { editor().setText("SELECT 2"); return null; });
    closeTab(1);
    press(dialog("Save changes to q.sql"), "Cancel");
    assertEquals(2, tabs().getTabCount());
    closeTab(1);
    press(dialog("Save changes to q.sql"), "No");
    assertEquals(1, tabs().getTabCount());
    // The file still holds SELECT 1, so No wrote nothing.
    assertEquals("SELECT 1", new String(Files.readAllBytes(sqlFile.toPath())));
    onEdt(() -> { editor().setText("collection('U')"); return null; });
    closeTab(0);
    press(dialog("Save changes to a.xq"), "Yes");
    assertEquals(0, tabs().getTabCount());
    assertEquals("collection('U')", new String(Files.readAllBytes(xq.toPath())));

    // Exit with a changed editor offers to save; cancel keeps the program running
    click(menuItem("File", "New Query..."));
    // Ok with the default type gives an XQuery tab, and the exit dialog names that tab.
    press(dialog("Query Type"), "Ok");
    onEdt(() -> { editor().setText("x"); return null; });
    click(menuItem("File", "Exit"));
    press(dialog("Save changes to XQuery"), "Cancel");
    assertTrue(frame.isShowing());
  }

  /** Picks the file in the chooser; returns the folder the chooser started in. */
  private File choose(String title, File file) throws Exception {
    JFileChooser fc = findIn(dialog(title), JFileChooser.class, null);
    // The start folder is read before approval, which can change the chooser's current directory.
    File startFolder = fc.getCurrentDirectory();
    // Selection and approval run on the event thread after the chooser dialog is up. later returns
    // only once they have run.
    later(() -> {
      fc.setSelectedFile(file);
      fc.approveSelection();
    });
    return startFolder;
  }

  private static void later(Runnable r) throws Exception {
    // Posts r to the event thread, then waits on an empty onEdt call queued behind it, so r has
    // run by the time later returns.
    javax.swing.SwingUtilities.invokeLater(r);
    onEdt(() -> null);
  }

  /** Clicks the close icon painted on the tab. */
  private void closeTab(int index) throws Exception {
    Object icon = onEdt(() -> tabs().getIconAt(index));
    // The icon's private _bounds field holds the area where it was last painted, and it is read by
    // reflection.
    Field f = icon.getClass().getDeclaredField("_bounds");
    f.setAccessible(true);
    // Painting the tab pane at once updates the icon's bounds, which can move after an earlier tab
    // closes.
    onEdt(() -> { tabs().paintImmediately(tabs().getBounds()); return null; });
    Rectangle r = (Rectangle) f.get(icon);
    // The click lands 4 pixels inside the top left corner of the icon's area.
    later(() -> tabs().dispatchEvent(new MouseEvent(tabs(), MouseEvent.MOUSE_CLICKED, 0, 0,
        r.x + 4, r.y + 4, 1, false, MouseEvent.BUTTON1)));
  }

  @Test
  public void undoRedoCutCopyPaste() throws Exception {
    click(menuItem("File", "New Query..."));
    press(dialog("Query Type"), "Ok");
    AbstractButton undo = menuItem("Edit", "Undo"), redo = menuItem("Edit", "Redo");
    assertFalse(undo.isEnabled());
    // replaceSelection goes through the document, so the insert is recorded as an undoable edit.
    onEdt(() -> { editor().replaceSelection("abc"); return null; });
    assertTrue(undo.isEnabled() && !redo.isEnabled());
    click(undo);
    assertEquals("", editor().getText());
    assertTrue(!undo.isEnabled() && redo.isEnabled());
    click(redo);
    assertEquals("abc", editor().getText());

    onEdt(() -> { editor().requestFocus(); return null; });
    // The copy and paste checks wait until the editor owns focus, polling up to 50 times, 100 ms
    // apart.
    for (int tries = 0; tries < 50 && !onEdt(() -> editor().isFocusOwner()); tries++)
      Thread.sleep(100);
    // Copying ab and pasting it at caret 3, the end of abc, gives abcab.
    onEdt(() -> { editor().select(0, 2); return null; });
    click(menuItem("Edit", "Copy"));
    onEdt(() -> { editor().setCaretPosition(3); return null; });
    click(menuItem("Edit", "Paste"));
    assertEquals("abcab", editor().getText());
    // Cutting the first three characters of abcab leaves ab.
    onEdt(() -> { editor().select(0, 3); return null; });
    click(menuItem("Edit", "Cut"));
    assertEquals("ab", editor().getText());

    // closing the first of two tabs leaves undo on the other one, which has no edits
    click(menuItem("File", "New Query..."));
    press(dialog("Query Type"), "Ok");
    closeTab(0);
    press(dialog("Save changes to"), "No");
    assertFalse(undo.isEnabled());
  }

  @Test
  public void runSqlCommandsInOrder() throws Exception {
    click(menuItem("File", "New Query..."));
    JDialog type = dialog("Query Type");
    onEdt(() -> { findIn(type, javax.swing.JComboBox.class, null).setSelectedItem("SQL"); return null; });
    press(type, "Ok");
    // There are two statements separated by a semicolon, and the status bar later reports
    // Commands:2.
    onEdt(() -> { editor().setText("INSERT INTO T VALUES (3, 'three'); SELECT ID, NAME FROM T ORDER BY ID"); return null; });
    run();
    JDialog pick = dialog("Select Datasource");
    // Ok with no datasource chosen warns and keeps the picker open. After index 0 is chosen, Ok
    // runs the commands.
    press(pick, "Ok");
    press(dialog("Please select a datasource"), "OK");
    onEdt(() -> { findIn(pick, JList.class, null).setSelectedIndex(0); return null; });
    press(pick, "Ok");
    JTable table = findIn(frame, JTable.class, null);
    // The insert runs before the select, so the select sees three rows, with the new row last by
    // ID.
    assertEquals(3, table.getRowCount());
    assertEquals("three", table.getValueAt(2, 1));
    JLabel status = (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    assertTrue(status.getText(), status.getText().startsWith("Commands:2, elapsed time (ms) :"));

    // an SQL error is shown and leaves the old results
    onEdt(() -> { editor().setText("SELECT * FROM NOPE"); return null; });
    run();
    press(dialog("NOPE"), "OK");
    // Getting the same JTable instance back shows that the failed query did not replace the
    // results.
    assertEquals(table, findIn(frame, JTable.class, null));
  }

  @Test
  public void runXQueryOnDefaultAndNamedDatasource() throws Exception {
    // A second in-memory database, named by replacing jobs with other in the URL.
    String other = dbUrl.replace("jobs", "other");
    sql(other, "CREATE TABLE U(K INT); INSERT INTO U VALUES (42)");
    onEdt(() -> {
      frame.datasources.datasourceList.add(new JDBCDatasource("OTHER", "org.h2.Driver", other, "sa", "", false));
      // The datasource is added to the frame's list, and a copy of the list is passed to
      // updateDatasources, so the tree picks up OTHER.
      frame.updateDatasources(new java.util.ArrayList(frame.datasources.datasourceList));
      return null;
    });
    select("H2DB", catalog(), "BASE TABLE", "PUBLIC.T");
    click(menuItem("Generate", "Generate XQuery for Table"));
    run();
    // XQuery results appear as text in a JTextArea rather than in a table.
    String rows = findIn(frame, javax.swing.JTextArea.class, null).getText();
    assertTrue(rows, rows.contains("one") && rows.contains("two"));

    popup(select(), "Refresh");
    // OTHER's catalog is named after its database, so JOBS in the catalog name becomes OTHER.
    TreePath u = select("OTHER", catalog().replace("JOBS", "OTHER"), "BASE TABLE", "PUBLIC.U");
    popup(u, "Generate XQuery query for this table");
    run();
    rows = findIn(frame, javax.swing.JTextArea.class, null).getText();
    // 42 exists only in the OTHER database, so the generated query reached the datasource it
    // names.
    assertTrue(rows, rows.contains("42"));
  }

  @Test
  public void helpAboutNamesProductAndVersion() throws Exception {
    click(menuItem("Help", "About"));
    JDialog about = dialog("About");
    // The About dialog's first label gives the product name and version.
    assertEquals("XDBQuery 1.01", findIn(about, JLabel.class, null).getText());
    press(about, "Ok");
    assertFalse(about.isShowing());
  }
}
