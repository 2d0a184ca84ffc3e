package cn.dravifen.cise.xdbquery.editor.gui;

import java.awt.event.MouseAdapter;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class MetaDataTreeListener extends MouseAdapter implements TreeSelectionListener {

  private MainFrame mainFrame;

  private JTree tree;

  public MetaDataTreeListener(MainFrame mainFrame, JTree tree) {
    this.mainFrame = mainFrame;
    this.tree = tree;
  }

  public void valueChanged(TreeSelectionEvent e) {
  }
}
