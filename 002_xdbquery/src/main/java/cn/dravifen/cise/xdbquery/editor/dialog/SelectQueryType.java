/*
 * Asks the user for a query type and opens a new editor of that type in the main frame. The combo
 * box is filled with the typeName of each entry of QueryType.getTypes(). Ok maps the combo's
 * selected index back into that same list, calls newEditor and disposes the dialog. Cancel or
 * closing the window just disposes it.
 */
package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;
import cn.dravifen.cise.xdbquery.editor.models.QueryType;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

public class SelectQueryType extends JDialog implements ActionListener {

    private JButton okBut, cancelBut, testBut;
    private JComboBox typesCombo;

    public SelectQueryType() {
        // Owned by the main frame and titled "Query Type"; no list is passed in, since the types
        // come from QueryType.getTypes().
        super(MainFrame.getMainFrame(), "Query Type");

        // Needed so processWindowEvent sees the window closing without a registered listener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch (Exception e) {
            ExceptionDisplay.showException(e);
        }
    }

    private void jbInit() throws Exception {
        Container cp = this.getContentPane();
        SpringLayout layout = new SpringLayout();
        cp.setLayout(layout);
        int hspace = 16;
        int vspace = 6;

        // TYPE TEXT
        JLabel typeLabel = new JLabel("Query Type:");
        cp.add(typeLabel);
        layout.putConstraint(SpringLayout.WEST, typeLabel, hspace, SpringLayout.WEST, cp);
        layout.putConstraint(SpringLayout.NORTH, typeLabel, vspace, SpringLayout.NORTH, cp);

        // QUERY TYPE
        Vector v = new Vector();
        Iterator it = QueryType.getTypes().iterator();
        while (it.hasNext()) {
            v.add(((QueryType) it.next()).typeName);
        }
        typesCombo = new JComboBox(v);
        typesCombo.setPreferredSize(new Dimension(150, 24));
        cp.add(typesCombo);
        layout.putConstraint(SpringLayout.WEST, typesCombo, hspace, SpringLayout.EAST, typeLabel);
        layout.putConstraint(SpringLayout.NORTH, typesCombo, vspace, SpringLayout.NORTH, cp);

        // OK BUT
        okBut = new JButton("Ok");
        okBut.addActionListener(this);
        cp.add(okBut);
        layout.putConstraint(SpringLayout.WEST, okBut, hspace, SpringLayout.WEST, cp);
        layout.putConstraint(SpringLayout.NORTH, okBut, vspace, SpringLayout.SOUTH, typesCombo);

        // CANCEL BUT
        cancelBut = new JButton("Cancel");
        cancelBut.addActionListener(this);
        cp.add(cancelBut);
        layout.putConstraint(SpringLayout.WEST, cancelBut, hspace, SpringLayout.EAST, okBut);
        layout.putConstraint(SpringLayout.NORTH, cancelBut, vspace, SpringLayout.SOUTH, typesCombo);

        // pack() sizes the dialog from these: the width ends 16 px right of the combo and the
        // height 6 px below the Ok button.
        layout.putConstraint(SpringLayout.EAST, cp, hspace, SpringLayout.EAST, typesCombo);
        layout.putConstraint(SpringLayout.SOUTH, cp, vspace, SpringLayout.SOUTH, okBut);

        pack();
    }

    /**
     * Treats the close box like Cancel, then lets normal processing continue.
     */
    protected void processWindowEvent(WindowEvent we) {
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }

        super.processWindowEvent(we);
    }

    void cancel() {
        dispose();
    }

    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == okBut) {
            // Indexes getTypes() again, which relies on the list keeping the order it had when the
            // combo was filled; a combo built from a non-empty Vector starts with its first item
            // selected.
            int selected = typesCombo.getSelectedIndex();
            MainFrame.getMainFrame().newEditor(null, null,
                    (QueryType) QueryType.getTypes().get(selected), null);
            cancel();
        }

        if (ae.getSource() == cancelBut) {
            cancel();
        }

    }
}
