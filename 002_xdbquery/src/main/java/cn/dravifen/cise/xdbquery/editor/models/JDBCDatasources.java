/*
 * Root entry of the datasource list in the metadata tree. It holds the configured JDBCDatasource
 * objects and attaches their tree nodes under its own node. isDefaultDatasource looks up the
 * default flag by name.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class JDBCDatasources extends MetaItem {
	public ArrayList datasourceList = new ArrayList();

	public JDBCDatasources() {
		super();
		metadataTreeNode = new DefaultMutableTreeNode(this);
	}

	public void populatePopupMenu(JPopupMenu popup) {
	}

	/**
	 * Returns true if any datasource with this exact, case-sensitive name has its default flag
	 * set. When names repeat, one flagged match is enough.
	 */
	public boolean isDefaultDatasource(String name) {
		for (Iterator it = datasourceList.iterator(); it.hasNext();) {
			JDBCDatasource ds = (JDBCDatasource) it.next();
			if (ds.name.equals(name) && ds.defaultJDBCConnection)
				return true;
		}
		return false;
	}

	/**
	 * Puts this node first under the tree root and then adds each datasource's node in list order.
	 * Setting metaDataPopulated makes a later populateMetaNode call return at once instead of
	 * clearing and refilling.
	 */
	public void populateMetaNodeChildren() {
		DefaultTreeModel mdl = MainFrame.getMainFrame().metaDataTreeModel;
		mdl.insertNodeInto(metadataTreeNode, (MutableTreeNode) mdl.getRoot(), 0);
		for (int i = 0; i < datasourceList.size(); i++) {
			JDBCDatasource ds = (JDBCDatasource) datasourceList.get(i);
			DefaultMutableTreeNode node = ds.getMetadataTreeNode();
			MainFrame.getMainFrame().metaDataTreeModel.insertNodeInto(node, metadataTreeNode, i);
		}
		metaDataPopulated = true;
	}

	public String toString() {
		return "JDBC Datasources";
	}

	public MutableTreeNode getMetaTreeNode() {
		return metadataTreeNode;
	}
}
