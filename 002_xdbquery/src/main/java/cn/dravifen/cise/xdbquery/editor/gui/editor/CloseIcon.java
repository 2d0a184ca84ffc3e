/*
 * Paints a close image inside a button border on a JTabbedPane tab and listens for mouse clicks on
 * the whole pane. paintIcon stores the area it last drew in _bounds. mouseClicked tests each click
 * against that area and, on a hit, asks the main frame to close the tab's component.
 */
package cn.dravifen.cise.xdbquery.editor.gui.editor;

import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class CloseIcon extends MouseAdapter implements Icon {

   private static final int INSET = 2;
   private MainFrame application;
   private ImageIcon _closeIcon; 
   private JTabbedPane _parentTabbedPane; 
   private JComponent _tabbedComponent; 
   /**
    * This stays an empty rectangle until the first paint, so clicks before then never match.
    */
   private Rectangle _bounds = new Rectangle(); 
   /**
    * All instances share this button, which only supplies a border and a component to paint
    * against.
    */
   private static final JButton BORDER_WORKER = new JButton();

   public CloseIcon(MainFrame application, JTabbedPane parentTabbedPane, JComponent tabbedComponent) {

      this.application = application;
      _closeIcon = application.createImageIcon("stop_16_d.gif"); 
      _parentTabbedPane = parentTabbedPane; 
      _tabbedComponent = tabbedComponent; 
      // The listener is on the whole pane, so every close icon on it receives each click and
      // checks only its own bounds.
      parentTabbedPane.addMouseListener(this); 
   }

   public int getIconHeight() {

      return _closeIcon.getIconHeight();
   }

   public int getIconWidth() {
      return _closeIcon.getIconWidth();
   }

   public void mouseClicked(MouseEvent e) {

      if (_bounds.contains(e.getX(), e.getY())) {

         application.notifyClosedEditor(_tabbedComponent);
      }
   }

   public void paintIcon(Component c, Graphics g, int x, int y) {

      // Painted on a copy: the button border leaves the Graphics translated, and the tabbed pane
      // paints its next tabs with the Graphics it handed in.
      g = g.create();
      _bounds.width = getIconWidth();
      // The box is moved down by INSET and shortened by INSET: a 16-pixel image drawn at y=10 gets
      // a border at y=12 that is 14 pixels high.
      _bounds.height = getIconHeight() - INSET;
      _bounds.x = x;
      _bounds.y = y + INSET;

      BORDER_WORKER.getBorder().paintBorder(BORDER_WORKER, g, _bounds.x, 
            _bounds.y, 
            _bounds.width, 
            _bounds.height); 

      // Moves the origin one pixel left of the border's left edge and to its top, so the image is
      // painted at 0,0.
      g.translate(x - 1, _bounds.y);
      _closeIcon.paintIcon(BORDER_WORKER, g, 0, 0); 
      g.translate(-(x - 1), -_bounds.y); 
      g.dispose();
   } 
}
