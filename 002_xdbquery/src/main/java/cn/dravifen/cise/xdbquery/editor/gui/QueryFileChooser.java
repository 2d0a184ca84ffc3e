/*
 * Shows a file chooser that starts in the directory stored in the main frame's config and lists
 * only directories and files that QueryType recognises. When the open dialog is approved, it
 * records the chosen file's parent directory through the config's setQueryFilePath.
 */
package cn.dravifen.cise.xdbquery.editor.gui;

import cn.dravifen.cise.xdbquery.editor.models.QueryType;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class QueryFileChooser extends JFileChooser {

   public QueryFileChooser() {

      //
      // Set the initial directory to wherever was last used.
      //
      File f = MainFrame.getMainFrame().config.lastSelectedFile;
      // With no saved file, the chooser keeps its default starting directory.
      if (f != null) {

         setCurrentDirectory(f);
      }

      QueryFileFilter filter = new QueryFileFilter(this);
      this.setFileFilter(filter);
   }

   public int showOpenDialog(Container c) {

      int ret = super.showOpenDialog(c);
      // A cancel or error returns here, before getSelectedFile, so the saved path stays as it was.
      if (ret != JFileChooser.APPROVE_OPTION) {

         return ret;
      }

      //
      // Save the directory used.
      //
      File selFile = getSelectedFile();
      // Only the open dialog does this, because showSaveDialog is not overridden.
      MainFrame.getMainFrame().config.setQueryFilePath(selFile.getParentFile());
      return ret;
   }

   class QueryFileFilter extends FileFilter {

      private final QueryFileChooser owner;

      public QueryFileFilter(QueryFileChooser qfc) {
         this.owner = qfc;
      }

      public boolean accept(File f) {

         if (f.isDirectory()) {
            return true;
         }

         // A file is shown only when QueryType.getQueryType returns a type for it.
         QueryType qt = QueryType.getQueryType(f);
         if (qt != null) {
            return true;
         } else {
            return false;
         }
      }

      public String getDescription() {
         return "XML Query Files";
      }
   }
}
