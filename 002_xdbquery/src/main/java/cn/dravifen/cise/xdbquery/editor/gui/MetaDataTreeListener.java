package cn.dravifen.cise.xdbquery.editor.gui;

import cn.dravifen.cise.xdbquery.editor.models.MetaItem;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Fills a metadata node's children when it is selected, and shows the node's popup menu on the
 * popup trigger.
 */
public class MetaDataTreeListener extends MouseAdapter implements TreeSelectionListener {

  private JTree tree;

  public MetaDataTreeListener(MainFrame mainFrame, JTree tree) {
    this.tree = tree;
  }

  // TreeSelectionListener
  public void valueChanged(TreeSelectionEvent e) {
    TreePath path = e.getNewLeadSelectionPath();
    if (path == null)
      return;
    Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    if (obj instanceof MetaItem) {
      try {
        ((MetaItem) obj).populateMetaNode();
        tree.expandPath(path);
      }
      catch (SQLException ex) {
        ExceptionDisplay.showException(ex);
      }
    }
  }

  // MouseListener: the popup trigger is on press for some platforms and on release for others.
  public void mousePressed(MouseEvent e) {
    showPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    showPopup(e);
  }

  private void showPopup(MouseEvent e) {
    if (!e.isPopupTrigger())
      return;
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if (path == null)
      return;
    tree.setSelectionPath(path);
    Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    if (obj instanceof MetaItem)
      ((MetaItem) obj).makePopupMenu().show(tree, e.getX(), e.getY());
  }
}
