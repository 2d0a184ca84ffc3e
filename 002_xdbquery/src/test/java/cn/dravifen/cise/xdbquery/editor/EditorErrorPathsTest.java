/*
 * Drives the editor's real window through menus, dialogs and buttons, and checks what a user sees
 * when saving, testing or querying fails. Each test starts from the single default H2DB datasource
 * that the support class writes.
 */
package cn.dravifen.cise.xdbquery.editor;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The editor's error paths: a failing datasource test, a duplicate datasource name, a query on a missing table. */
public class EditorErrorPathsTest extends EditorTestSupport {

  @Test
  public void duplicateNameIsRefusedAndFailingTestShowsException() throws Exception {
    click(menuItem("File", "Manage Datasources..."));
    JDialog manage = dialog("Manage Datasource");
    press(manage, "New Datasource...  ");
    JDialog details = dialog("New Datasource");
    JTextField[] f = fields(details);
    // H2DB is the name already in the settings, so Ok must be refused.
    onEdt(() -> { f[0].setText("H2DB"); return null; });
    press(details, "Ok");
    press(dialog("Datasource H2DB already exists"), "OK");
    // After the refusal the details dialog stays open, so the same fields can be reused.
    assertTrue(details.isShowing());

    onEdt(() -> {
      f[0].setText("Bad");
      f[1].setText("org.h2.Driver");
      // No registered driver accepts this URL, yet Ok saves it, since nothing is tested on save.
      f[2].setText("jdbc:nosuch:x");
      return null;
    });
    press(details, "Ok");
    JList list = findIn(manage, JList.class, null);
    // a new datasource that is not the default leaves H2DB the default
    onEdt(() -> { list.setSelectedIndex(0); return null; });
    press(manage, "Edit Datasource...  ");
    JDialog edit = dialog("Edit Datasource");
    assertTrue(findIn(edit, JCheckBox.class, "Default datasource").isSelected());
    press(edit, "Cancel");
    onEdt(() -> { list.setSelectedIndex(1); return null; });
    // The new datasource is listed after H2DB.
    assertEquals("Bad", list.getSelectedValue());
    press(manage, "Test Datasource");
    JDialog error = dialog("Exception");
    // Only the Test button opens a connection, and DriverManager rejects the URL with "No suitable
    // driver".
    assertTrue(message(error), message(error).contains("No suitable driver"));
    press(error, "OK");
    press(manage, "Cancel");
    // Cancel discards the datasource added in this dialog, leaving only H2DB.
    assertEquals(1, frame.datasources.datasourceList.size());
  }

  @Test
  public void xqueryOnMissingTableShowsErrorDialog() throws Exception {
    click(menuItem("File", "New Query..."));
    press(dialog("Query Type"), "Ok");
    // The table name is qualified with the catalog and PUBLIC schema, and table NOPE does not
    // exist.
    onEdt(() -> { editor().setText("collection('H2DB:" + catalog() + ".PUBLIC.NOPE')"); return null; });
    run();
    JDialog error = dialog("Exception");
    assertTrue(message(error), message(error).contains("NOPE"));
    press(error, "OK");
    // No text area in the frame means no result was shown after the failed query.
    assertEquals(null, find(frame, javax.swing.JTextArea.class, null));
  }

  private static String message(JDialog d) {
    return String.valueOf(findIn(d, JOptionPane.class, null).getMessage());
  }
}
