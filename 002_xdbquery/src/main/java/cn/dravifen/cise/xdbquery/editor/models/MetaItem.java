/*
 * Base for every node in the metadata tree. It owns the Swing tree node and the child items, and
 * fills them lazily. populateMetaNode runs once until Refresh resets the flag. Subclasses supply
 * populateMetaNodeChildren, which adds child items to childNodes, and populateMetaNode then
 * inserts their tree nodes into the shared tree model. makePopupMenu puts Refresh first and lets
 * subclasses add their own items after it.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class MetaItem implements ActionListener, Comparable {

	protected DefaultMutableTreeNode metadataTreeNode = new DefaultMutableTreeNode(this);
	/**
	 * A TreeSet keeps the children sorted by compareTo, which compares display text, and drops a
	 * child whose text equals one already added.
	 */
	protected AbstractCollection childNodes = new TreeSet();
	protected boolean metaDataPopulated = false;

	private JMenuItem popupRefresh;

	public DefaultMutableTreeNode getMetadataTreeNode() {
		return metadataTreeNode;
	}

	protected abstract void populateMetaNodeChildren() throws SQLException;

	/**
	 * Clears and refills the children, then inserts each one's node in iteration order at indexes
	 * 0, 1, 2 and so on.
	 */
	public void populateMetaNode() throws SQLException {
		if (metaDataPopulated) {
			return;
		}
		MainFrame.setWaitCursor();
		childNodes.clear();
		populateMetaNodeChildren();
		DefaultTreeModel mdl = MainFrame.getMainFrame().metaDataTreeModel;
		int rows = 0;
		for (Iterator it = childNodes.iterator(); it.hasNext();) {
			MetaItem item = (MetaItem) it.next();
			mdl.insertNodeInto(item.getMetadataTreeNode(), metadataTreeNode, rows++);
		}
		MainFrame.clearWaitCursor();
		metaDataPopulated = true;
	}

	public void doPopupAction(ActionEvent e) {
		if (e.getSource() == popupRefresh) {
			try {
				DefaultMutableTreeNode node = getMetadataTreeNode();
				DefaultTreeModel mdl = MainFrame.getMainFrame().metaDataTreeModel;
				int childs = mdl.getChildCount(node);
				for (int i = 0; i < childs; i++) {
					// The child at index 0 is removed each time because the remaining children
					// shift down; for three children this removes indexes 0, 0 and 0.
					mdl.removeNodeFromParent((MutableTreeNode) mdl.getChild(node, 0));
				}
				// Without this reset, populateMetaNode would return early and the node would stay
				// empty.
				metaDataPopulated = false;
				populateMetaNode();
				TreeNode[] nodePath = node.getPath();
				MainFrame.getMainFrame().metaDataTree.expandPath(new TreePath(nodePath));
			} catch (Exception ex) {
				ExceptionDisplay.showException(ex);
			}

		}
	}

	public void actionPerformed(ActionEvent e) {
		doPopupAction(e);
	}

	protected void populatePopupMenu(JPopupMenu popup) {

	}

	/**
	 * Item order is Refresh, then a separator, then any subclass items.
	 */
	public JPopupMenu makePopupMenu() {
		JPopupMenu popup = new JPopupMenu(null);
		popupRefresh = new JMenuItem("Refresh");
		popupRefresh.addActionListener(this);
		popup.add(popupRefresh);
		popup.addSeparator();
		populatePopupMenu(popup);
		return popup;
	}

	/**
	 * Ordering is case-sensitive String order of the display text, so "B" sorts before "a".
	 */
	public int compareTo(Object obj) {
		return toString().compareTo(obj.toString());
	}
}
