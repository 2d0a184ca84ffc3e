/*
 * An empty popup menu type that adds nothing to JPopupMenu.
 */
package cn.dravifen.cise.xdbquery.editor.gui;

import javax.swing.JPopupMenu;

public class EditorPopupMenu extends JPopupMenu {

}
