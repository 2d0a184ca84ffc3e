/*
 * Holds one Swing component for the latest query output. That component is either a scrolling
 * table built from a JDBC ResultSet or a scrolling text area around a string. Each setter replaces
 * displayPane outright. getDisplayPane returns null until a setter has built a pane.
 */
package cn.dravifen.cise.xdbquery.editor.gui;

import java.awt.Component;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class QueryResults {

   private Component displayPane;

   public QueryResults() {
   }

   public Component getDisplayPane() {
      return displayPane;
   }

   public void setTableBasedQueryResults(ResultSet resultSet) throws SQLException {

      // A null result set, such as one from commands that returned no rows, leaves the previous
      // pane in place.
      if ( resultSet == null)
         return;
      
      ResultSetMetaData md = resultSet.getMetaData();
      int cols = md.getColumnCount();
      Vector colNames = new Vector();
      // JDBC columns are numbered from 1, so index c reads column c + 1.
      for (int c = 0; c < cols; c++) {

         colNames.add(md.getColumnName(c + 1));
      }

      Vector rows = new Vector();
      // All rows are copied into memory as strings before the table is built. A SQL NULL stays
      // null in its cell.
      while (resultSet.next()) {

         Vector row = new Vector();
         for (int c = 0; c < cols; c++) {
            String data = resultSet.getString(c + 1);
            row.add(data);
         }
         rows.add(row);
      }

      // Each inner Vector becomes one table row, in the same order as colNames.
      JTable table = new JTable(rows, colNames);
      JScrollPane resultsScrollPane = new JScrollPane(table,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

      this.displayPane = resultsScrollPane;
   }

   public void setTextAreaBasedQueryResults(String contents) throws SQLException {

      Component disp = new JTextArea(contents);
      JScrollPane resultsScrollPane = new JScrollPane(disp,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      this.displayPane = resultsScrollPane;
   }
}
