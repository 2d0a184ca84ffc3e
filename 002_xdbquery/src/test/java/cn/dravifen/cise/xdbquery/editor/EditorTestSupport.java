package cn.dravifen.cise.xdbquery.editor;

import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Starts the real MainFrame on a settings file in a temp folder that names one H2 datasource
 * (default) holding table T, and finds its menus, buttons and dialogs the way a user sees them.
 */
public abstract class EditorTestSupport {

  protected File tmp;
  protected File configFile;
  protected String dbUrl;
  protected MainFrame frame;
  private static int dbNumber;

  /** A dialog left open by a failure must not hang the build. */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  @Before
  public void startFrame() throws Exception {
    tmp = Files.createTempDirectory("xdbq").toFile();
    configFile = new File(tmp, "config.xml");
    System.setProperty("xdbquery.config", configFile.getPath());
    dbUrl = "jdbc:h2:mem:jobs" + (++dbNumber) + ";DB_CLOSE_DELAY=-1";
    sql(dbUrl, "CREATE TABLE T(ID INT NOT NULL PRIMARY KEY, NAME VARCHAR(20)); INSERT INTO T VALUES (1, 'one'), (2, 'two')");
    FileWriter w = new FileWriter(configFile);
    w.write("<configuration><datasource name=\"H2DB\" driverClass=\"org.h2.Driver\" driverURL=\"" + dbUrl
        + "\" defaultUser=\"sa\" defaultPassword=\"\" defaultJDBCConnection=\"true\"/></configuration>");
    w.close();
    frame = onEdt(() -> {
      MainFrame f = new MainFrame();
      f.setVisible(true);
      return f;
    });
  }

  /**
   * MainFrame renames the text kit's shared cut/copy/paste actions and finds them by their names,
   * so a second MainFrame in this JVM needs the names back.
   */
  @After
  public void closeWindows() throws Exception {
    onEdt(() -> {
      menuItem("Edit", "Cut").getAction().putValue(Action.NAME, DefaultEditorKit.cutAction);
      menuItem("Edit", "Copy").getAction().putValue(Action.NAME, DefaultEditorKit.copyAction);
      menuItem("Edit", "Paste").getAction().putValue(Action.NAME, DefaultEditorKit.pasteAction);
      for (Window w : Window.getWindows())
        w.dispose();
      return null;
    });
  }

  protected static void sql(String url, String sql) throws Exception {
    Connection c = DriverManager.getConnection(url, "sa", "");
    Statement s = c.createStatement();
    s.execute(sql);
    c.close();
  }

  protected static <T> T onEdt(Callable<T> task) throws Exception {
    if (SwingUtilities.isEventDispatchThread())
      return task.call();
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      }
      catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null)
      throw failure.get();
    return result.get();
  }

  /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
  protected static void click(AbstractButton b) throws Exception {
    SwingUtilities.invokeLater(b::doClick);
    onEdt(() -> null);
  }

  protected JMenuItem menuItem(String menu, String item) {
    for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
      JMenu jm = frame.getJMenuBar().getMenu(m);
      if (jm.getText().equals(menu))
        for (int i = 0; i < jm.getItemCount(); i++)
          if (jm.getItem(i) != null && jm.getItem(i).getText().equals(item))
            return jm.getItem(i);
    }
    throw new AssertionError("no menu item " + menu + " > " + item);
  }

  /** First component of the type, under c, that matches the text (button text or tooltip), or null. */
  protected static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || (child instanceof AbstractButton
          && (text.equals(((AbstractButton) child).getText()) || text.equals(((AbstractButton) child).getToolTipText())))))
        return type.cast(child);
      if (child instanceof Container) {
        T t = find((Container) child, type, text);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  protected static <T extends Component> T findIn(Container c, Class<T> type, String text) {
    T t = find(c, type, text);
    assertNotNull("no " + type.getSimpleName() + " " + text, t);
    return t;
  }

  /** Waits for a showing dialog whose title is title, or which holds a JOptionPane whose message contains title. */
  protected static JDialog dialog(String title) throws Exception {
    for (int tries = 0; tries < 100; tries++) {
      JDialog d = onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing()) {
            JOptionPane p = find((JDialog) w, JOptionPane.class, null);
            if (title.equals(((JDialog) w).getTitle()) || (p != null && String.valueOf(p.getMessage()).contains(title)))
              return (JDialog) w;
          }
        return null;
      });
      if (d != null)
        return d;
      Thread.sleep(100);
    }
    fail("no dialog " + title);
    return null;
  }

  /** Presses a button of a dialog, e.g. "Ok", or "Yes" of a JOptionPane. */
  protected static void press(JDialog d, String button) throws Exception {
    click(findIn(d, AbstractButton.class, button));
  }

  /** The text fields of a dialog in their order: name, driver class, URL, user, password of the details dialog. */
  protected static JTextField[] fields(JDialog d) {
    java.util.List<JTextField> l = new java.util.ArrayList<JTextField>();
    for (Component c : d.getContentPane().getComponents())
      if (c instanceof JTextField)
        l.add((JTextField) c);
    return l.toArray(new JTextField[0]);
  }

  /** The tree path from the datasources node down through the named nodes, selecting each in turn. */
  protected TreePath select(String... names) throws Exception {
    return onEdt(() -> {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) frame.metaDataTreeModel.getRoot()).getChildAt(0);
      for (String name : names) {
        DefaultMutableTreeNode next = null;
        for (int i = 0; i < node.getChildCount(); i++)
          if (node.getChildAt(i).toString().equals(name))
            next = (DefaultMutableTreeNode) node.getChildAt(i);
        if (next == null)
          throw new AssertionError("no node " + name + " under " + node + ": " + java.util.Collections.list(node.children()));
        node = next;
        frame.metaDataTree.setSelectionPath(new TreePath(node.getPath()));
      }
      return new TreePath(node.getPath());
    });
  }

  protected JTabbedPane tabs() {
    return findIn(frame, JTabbedPane.class, null);
  }

  /** The text pane of the selected editor tab. */
  protected JEditorPane editor() throws Exception {
    return onEdt(() -> (JEditorPane) ((JScrollPane) tabs().getSelectedComponent()).getViewport().getView());
  }

  /** Runs the selected editor's query with the toolbar's Run button. */
  protected void run() throws Exception {
    click(findIn(frame, JButton.class, "Run Query"));
  }

  /** The catalog H2 reports for the test database: its name in upper case. */
  protected String catalog() {
    return dbUrl.substring("jdbc:h2:mem:".length(), dbUrl.indexOf(';')).toUpperCase();
  }
}
