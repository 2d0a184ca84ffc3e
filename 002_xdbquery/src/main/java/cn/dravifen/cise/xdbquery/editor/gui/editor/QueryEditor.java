package cn.dravifen.cise.xdbquery.editor.gui.editor;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.gui.MainFrame;
import cn.dravifen.cise.xdbquery.editor.gui.QueryFileChooser;
import cn.dravifen.cise.xdbquery.editor.gui.QueryResults;
import cn.dravifen.cise.xdbquery.editor.gui.mainframe.RedoAction;
import cn.dravifen.cise.xdbquery.editor.gui.mainframe.UndoAction;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;
import cn.dravifen.cise.xdbquery.editor.models.QueryType;
import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

/**
 * Editor state for one query document: its file, text pane, datasource, query type and undo
 * history.
 */
public class QueryEditor {

    private File editorFile;
    public JEditorPane editPane;
    public String documentName;
    public JInternalFrame internalFrame;
    private String originalContents;
    private JDBCDatasource currentDatasource;
    private QueryType queryType;
    private Document doc;
    private UndoManager undoManager;

    public QueryEditor(QueryType queryType, JDBCDatasource ds, File file, 
            String documentName, JEditorPane pane, UndoAction undoAction, RedoAction redoAction, String intialContents) {

        this.editorFile = file;
        this.queryType = queryType;
        this.editPane = pane;
        this.documentName = documentName;
        // originalContents holds the last loaded or saved text; offerToSave compares the pane
        // against it to detect changes.
        this.originalContents = "";
        this.currentDatasource = ds;

        if (file != null) {
            try {
                FileReader reader = new FileReader(file);
                long len = file.length();
                // The buffer is sized from the file length and filled by a single read; only the
                // characters actually read are kept.
                char buffer[] = new char[(int) len];
                int read = reader.read(buffer);
                if (read >= 0) {

                    originalContents = new String(buffer, 0, read);
                    editPane.setText(originalContents);
                }
                reader.close();
            } catch (Exception e) {
                ExceptionDisplay.showException(e);
            }

        }

        // Initial contents replace the loaded text in the pane but not originalContents, so the
        // editor then counts as changed.
        if (intialContents != null) {
            editPane.setText(intialContents);
            editPane.setLocation(0, 0);
        }

        this.undoManager = new UndoManager();
        // The document is taken after the text is set, so the loading step is not recorded as an
        // undoable edit.
        this.doc = editPane.getDocument();
        doc.addUndoableEditListener(new UndoEditListener(this, undoAction, redoAction));
    }

    /**
     * Writes the pane to editorFile, asking for a file first when there is none.
     */
    public void save() {

        if (editorFile == null) {

            QueryFileChooser fc = new QueryFileChooser();
            fc.setDialogType(JFileChooser.SAVE_DIALOG);
            fc.setSelectedFile(new File(documentName));
            int returnVal = fc.showSaveDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                //
                // Get selected file.
                //
                File selFile = fc.getSelectedFile();
                if (selFile.exists()) {

                    int conf = JOptionPane.showConfirmDialog(null,
                    "File " + selFile.getName() + " already exists.\n" +
                    "Do you want to overwrite it?",
                    "Overwrite Query",
                    JOptionPane.YES_NO_OPTION);
                    // Declining the overwrite abandons the save and leaves the editor without a
                    // file.
                    if (conf != JOptionPane.YES_OPTION) {

                        return;
                    }
                }

            } else if (returnVal != JFileChooser.APPROVE_OPTION) {

                return;
            }

            this.editorFile = fc.getSelectedFile();
            this.documentName = editorFile.getName();
            MainFrame.getMainFrame().updateEditorState(this);
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(editorFile);
            String contents = editPane.getText();
            writer.write(contents);
            writer.flush();
            writer.close();
            // Marks the text as saved; after an IOException this step is skipped and the editor
            // still counts as changed.
            originalContents = contents;

        } catch (java.io.IOException e) {
            ExceptionDisplay.showException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Splits the selection, or the whole text, into commands at ';' outside single-quoted
     * literals. The ';' itself is dropped and empty pieces are skipped, but whitespace-only pieces
     * are kept. Example: "select 'a;b'; drop t" gives "select 'a;b'" and " drop t".
     */
    private ArrayList getCommands() {
        //
        // Get the selected text (if any)
        //
        String query = editPane.getSelectedText();

        //
        // Commands found in the query text.
        //
        ArrayList commands = new ArrayList();

        //
        // If no text is selected, use the whole pane contents.
        //
        if (query == null || query.length() == 0) {

            //
            // Get the contents of the editing pane.
            //
            query = editPane.getText();
        }

        //
        // Walk along the query and test for ; boundaries.
        //
        StringBuffer curCommand = new StringBuffer();
        char c;
        boolean inLiteral = false;
        for (int index = 0; index < query.length(); index++) {

            //
            // Get the next character.
            //
            c = query.charAt(index);

            //
            // Keep track of whether we're in a literal or not
            //
            if (c == '\'') {
                // A doubled quote toggles twice and leaves the literal state as it was.
                inLiteral = !inLiteral;
            }

            //
            // If its not a ;, or we're in a literal then append
            //
            if (c != ';' || inLiteral) {

                //
                // Append.
                //
                curCommand.append(c);

            } else {

                //
                // Save this command (if length>0) and move on to the next one.
                //
                if (curCommand.length() > 0) {
                    commands.add(new String(curCommand));
                }
                curCommand = new StringBuffer();
            }
        }

        //
        // If the command is unterminated, still run it.
        //
        if (curCommand.length() > 0) {
            commands.add(new String(curCommand));
        }

        return commands;
    }

    /**
     * Runs the query according to its type name; a type name matching none of the three returns
     * null. An SQLException is shown in a dialog, and a failed run returns null and sets no status
     * message.
     */
    public QueryResults runQuery(boolean DD) throws SQLException {

        //
        // Hourglass
        //
        MainFrame.setWaitCursor();
        QueryResults results = null;

        //
        // Run any selected command, otherwise run the whole contents.
        //
        ArrayList commands = getCommands();

        //
        // Start timer
        //
        long startTime = System.currentTimeMillis();

        try {

            //
            // Run query by query type
            //
            if (queryType.typeName.equals("SQL")) {
                results = runSQLQuery(commands, false);
            }
            if (queryType.typeName.equals("XQuery")) {
                // XQuery reads its own selection instead of the split commands, yet the status
                // line still reports the command count.
                results = runXQuery(DD);

            }
            if (queryType.typeName.equals("SQLX")) {
                results = runSQLQuery(commands, true);
            }

            //
            // Stop timer, compute elapsed time
            //
            long elapsed = System.currentTimeMillis() - startTime;

            //
            // Present details about the query's status
            //
            MainFrame.getMainFrame().setStatusMessage(
                    "Commands:" + commands.size() + ", elapsed time (ms) :" + elapsed);
        } catch (SQLException e) {

            //
            // Display the exception; whatever results exist are returned.
            //
            ExceptionDisplay.showException(e);

        } finally {

            //
            // Restore cursor
            //
            MainFrame.clearWaitCursor();
        }

        return results;
    }

    /**
     * Maps a configured datasource onto an XQJ JDBC connection with its name, driver, URL and
     * default credentials.
     */
    private XQueryJdbcConnection makeXQJDataSource(JDBCDatasource rds) {
        XQueryJdbcConnection jcon = new XQueryJdbcConnection(rds.name);
        jcon.setJdbcDriverClassName(rds.driverClass);
        jcon.setJdbcUrl(rds.driverURL);
        jcon.setUser(rds.defaultUser);
        jcon.setPassword(rds.defaultPassword);
        return jcon;
    }

    /**
     * True when some collection(...) call has a ':' before its closing ')', as in
     * collection("db:orders"); collection("orders") alone gives false.
     */
    private boolean usesNamedDatasources(String query) {

        //
        // Walk along the query and test for collection(x) usages
        //
        int offset = 0;
        while (true) {

            //
            // Find 'collection('
            //
            int index = query.indexOf("collection(", offset);
            if (index < 0) {

                return false;
            }

            //
            // Now check whether there's a ':' in the collection() call
            //
            char c;
            boolean hasDSName = false;
            while (index < query.length()) {

                //
                // Get the next character.
                //
                c = query.charAt(index++);

                if (c == ')') {

                    break;
                } else if (c == ':') {

                    hasDSName = true;
                    break;
                }
            }

            //
            // If we saw a ':', then there must be a datasource name
            //
            if (hasDSName) {

                return true;
            } else {

                // Resume just past the ')' so the same call is not scanned again.
                offset = index;
            }
        }
    }

    /**
     * Reads the file as GB2312 text. Line terminators are dropped, so lines are joined directly.
     * After an I/O error, whatever was read so far is returned.
     */
    public static String readFileToString(String url) {

        StringBuffer str = new StringBuffer();
        BufferedReader in = null;
        File inputFile = null;

        try {
            inputFile = new File(url);
            in = new BufferedReader(new InputStreamReader(
                            new FileInputStream(inputFile), "gb2312"));
            String line = null;
            str = new StringBuffer((int) inputFile.length());
            while ((line = in.readLine()) != null) {
                str.append(line);
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str.toString();
    }

    /**
     * 执行 XQuery, 首先向XBus中加入datasource, 然后执行, 
     * 最后返回结果的字符串.
     */
    private String execXQJ(String query) throws XQException {

        //
        // Find out whether the query uses named datasources or not. If not, then
        // just use default datasource.
        //
        XBusDataSource ds = new XBusDataSource();

        //
        // Statically check for empty sequences
        //
        ds.setStaticCheckEmptySequence(true);

        //
        // Disable mapping
        //
        ds.setMappingDisabled(true);

        XQueryJdbcConnection con = null;
        MainFrame mf = MainFrame.getMainFrame();

        //
        // If we don't use named datasources then just connect to default
        //
        boolean defaultAdded = false;

        // A query without named datasources connects only to the first datasource flagged as
        // default.
        if (!usesNamedDatasources(query)) {

            //
            // Find default connection
            //
            for (Iterator it = mf.datasources.datasourceList.iterator();
            	it.hasNext();) {

                JDBCDatasource rds = (JDBCDatasource) it.next();
                if (rds.defaultJDBCConnection) {

                    con = makeXQJDataSource(rds);
                    ds.addJdbcConnection(con);
                    defaultAdded = true;
                    break;
                }
            }
        }

        //
        // If no default's found or we do use named datasources then
        // add all.
        //
        if (!defaultAdded) {

            for (Iterator it = mf.datasources.datasourceList.iterator(); it.hasNext();) {

                JDBCDatasource rds = (JDBCDatasource) it.next();
                con = makeXQJDataSource(rds);
                ds.addJdbcConnection(con);
            }
        }

        //
        // Execute query.
        //
        javax.xml.xquery.XQConnection xcon = ds.getConnection();
        try {
            javax.xml.xquery.XQPreparedExpression expr = xcon.prepareExpression(query);
            XQResultSequence result = expr.executeQuery();
            StringWriter sw = new StringWriter();

            //
            // Write as properties
            //
            result.writeSequence(sw, new Properties());
            result.close();
            expr.close();

            //
            // Finally return
            //
            return sw.toString();
        } finally {

            //
            // Closing the connection, also after an error, closes its expression and JDBC
            // connections.
            //
            xcon.close();
        }
    }

    private QueryResults runXQuery(boolean DD) throws SQLException {

        //
        // Get query, use selected text if available or else use whole
        // contents.
        //
        String query = editPane.getSelectedText();
        if (query == null || query.length() == 0) {
            query = editPane.getText();
        }

        //
        // Create results container.
        //
        QueryResults queryResults = new QueryResults();

        //
        // Create XBus datasources dynamically, if there are no
        // collection(x) expressions present.
        //
        try {
            String result = null;
            // When DD is true the query is not executed and an empty text area is shown.
            if (!DD) {
                result = execXQJ(query);
            }
            //
            // Tag results
            //
            queryResults.setTextAreaBasedQueryResults(result);
            return queryResults;
        } catch (Exception e) {

            //
            // Display the exception.
            //
            ExceptionDisplay.showException(e);
            e.printStackTrace();
        }
        // Any exception is shown to the user and yields null instead of being rethrown.
        return null; // query failed
    }

    private QueryResults runSQLQuery(ArrayList commands, boolean sqlx) throws SQLException {

        //
        // Do we have an active datasource on this editor? If not, prompt to
        // choose.
        //
        if (currentDatasource == null) {

            //
            // Prompt to choose a datasource.
            //
            // The chosen datasource is kept on this editor for later runs.
            this.currentDatasource = MainFrame.getMainFrame().pickDatasource();
        }

        //
        // If no datasource, then exit.
        //
        if (currentDatasource == null) {

            // Returning null signals that no datasource was chosen.
            return null;
        }

        //
        // Get the database connection to run the query on.
        //
        Connection con;
        if (sqlx) {

            //
            // Connect through SQLXML driver (force, registers self)
            //
            String driver = "com.acme.jdbcxml.XMLDriver";

            try {
                // Any failure to load or instantiate the driver is rethrown as an SQLException
                // that carries only its message.
                java.lang.Class.forName(driver).newInstance();
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            }

            //
            // Now construct the URL
            //
            String url = "jdbc:SQLXML://baseDriver=" + currentDatasource.driverClass;
            url += "/baseURL='" + currentDatasource.driverURL;
            url += "'";

            //
            // Provide user and password
            //
            Properties props = new Properties();
            props.put("user", currentDatasource.defaultUser);
            props.put("password", currentDatasource.defaultPassword);
            con = DriverManager.getConnection(url, props);
        } else {

            //
            // Connect using JDBC normally
            //
            try {
                con = currentDatasource.connect();
            } catch (SQLException e) {

                //
                // Couldn't connect, so ensure we aren't looking at a stale
                // datasource.
                //
                currentDatasource = null;
                throw e;
            }
        }

        //
        // Run command.
        //
        try {

            Statement s = con.createStatement();
            ResultSet lastResultSet = null;
            Iterator it = commands.iterator();
            // Non-blank commands run in order on one statement; only the last result set is kept
            // and earlier ones are closed.
            while (it.hasNext()) {

                //
                // Get the next command from the array list
                //
                String cmd = (String) it.next();

                //
                // Dont run commands thats are zero-length after trimming.
                //
                if (cmd.trim().length() == 0) {

                    continue;
                }

                if (s.execute(cmd)) {

                    ResultSet rs = s.getResultSet();

                    //
                    // Interpret resultset, close old one first.
                    //
                    if (lastResultSet != null) {

                        lastResultSet.close();
                    }
                    lastResultSet = rs;
                }
            }

            //
            // Load last query results last.
            //
            QueryResults queryResults = new QueryResults();
            // Rows are copied here, before the finally block closes the connection. If no command
            // produced a result set, the display pane stays null.
            queryResults.setTableBasedQueryResults(lastResultSet);
            return queryResults;
        } catch (SQLException e) {

            throw e;
        } finally {

            //
            // Bring down connection
            //
            JDBCDatasource.close(con);
        }
    }

    /**
     * Returns false only when the user cancels, which requires allowCancel. Choosing "No", closing
     * the dialog or a failed save all return true.
     */
    public boolean offerToSave(boolean allowCancel) {

        //
        // Look for changes and save them if necessary.
        //
        if (!editPane.getText().equals(originalContents)) {

            int result = JOptionPane.showConfirmDialog(
                    null,
                    "Save changes to " + documentName,
                    "Save Changes",
                    (allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION),
                    JOptionPane.INFORMATION_MESSAGE);

            if (result == JOptionPane.CANCEL_OPTION) {

                return false;

            } else if (result == JOptionPane.YES_OPTION) {

                save();
            }
        }
        return true;
    }

    public UndoManager getUndoManager() {

        return this.undoManager;
    }

    /**
     * Records every document edit in the editor's UndoManager and refreshes the undo and redo
     * actions.
     */
    protected class UndoEditListener implements UndoableEditListener {

        private UndoAction undoAction;
        private RedoAction redoAction;
        private final QueryEditor editor;

        public void undoableEditHappened(UndoableEditEvent e) {
            //
            // Remember the edit and update the menus.
            //
            editor.undoManager.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
        }

        public UndoEditListener(QueryEditor qe, UndoAction undoAction, RedoAction redoAction) {
            this.editor = qe;
            this.undoAction = undoAction;
            this.redoAction = redoAction;
        }
    }
}
