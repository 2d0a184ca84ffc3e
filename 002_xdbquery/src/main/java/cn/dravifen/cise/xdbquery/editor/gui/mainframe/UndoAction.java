/*
 * Works as a pair with RedoAction: after each undo both actions refresh their enabled state
 * through the cross-linked fields.
 */
package cn.dravifen.cise.xdbquery.editor.gui.mainframe;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.UndoManager;

/**
 * Edit > Undo for the active editor; enabled only while its UndoManager can undo.
 */
public class UndoAction extends AbstractAction {

  /**
   * The owner sets this; actionPerformed refreshes it after each undo so Redo becomes available.
   */
  public RedoAction redoAction;

  private UndoManager undoManager;

  public UndoAction() {
    super("Undo");
    setEnabled(false);
  }

  /**
   * This does not refresh the enabled state, so the caller must call updateUndoState after
   * switching managers.
   */
  public void setUndoManager(UndoManager undoManager) {
    this.undoManager = undoManager;
  }

  public void actionPerformed(ActionEvent e) {
    undoManager.undo();
    updateUndoState();
    redoAction.updateRedoState();
  }

  public void updateUndoState() {
    setEnabled(undoManager != null && undoManager.canUndo());
  }
}
