/*
 * Works as a pair with UndoAction: after each redo both actions refresh their enabled state
 * through the cross-linked fields.
 */
package cn.dravifen.cise.xdbquery.editor.gui.mainframe;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.UndoManager;

/**
 * Edit > Redo for the active editor; enabled only while its UndoManager can redo.
 */
public class RedoAction extends AbstractAction {

  /**
   * The owner sets this; actionPerformed refreshes it after each redo so Undo becomes available.
   */
  public UndoAction undoAction;

  private UndoManager undoManager;

  public RedoAction() {
    super("Redo");
    setEnabled(false);
  }

  /**
   * This does not refresh the enabled state, so the caller must call updateRedoState after
   * switching managers.
   */
  public void setUndoManager(UndoManager undoManager) {
    this.undoManager = undoManager;
  }

  public void actionPerformed(ActionEvent e) {
    undoManager.redo();
    updateRedoState();
    undoAction.updateUndoState();
  }

  public void updateRedoState() {
    setEnabled(undoManager != null && undoManager.canRedo());
  }
}
