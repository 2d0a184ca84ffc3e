/*
 * Presents a JDBC ResultSet as a SAX XMLReader, so its rows can be fed to any ContentHandler as if
 * they were parsed XML. Callers supply a result set (through the constructor or setResultSet), a
 * content handler and optionally an error handler, then call parse. Each row becomes one element
 * named by the table name, holding one element per column that contains the column's text. Once
 * the conversion starts, the result set is closed and cleared, so each parse needs a fresh result
 * set. A shared Locator reads lineNumber, columnNumber and url from this object.
 */
package cn.dravifen.cise.xdbquery.resultset;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;

public class ResultSetXMLReader implements XMLReader{

    /**
     * Values returned for the SAX namespaces and namespace-prefixes features, defaulting to
     * namespaces on and prefixes off.
     */
    protected boolean mNameSpaces = true;
    protected boolean mNameSpacePrefixes = false;

    protected EntityResolver mEntityResolver = null;
    protected DTDHandler mDTDHandler = null;
    protected ContentHandler mContentHandler = null;
    protected ErrorHandler mErrorHandler = null;

    protected NamespaceSupport mSupport = null;
    protected String[] mParts = new String[3];
    protected ResultSet resultSet = null;
    /**
     * Local and qualified name of every row element; change it with setTableName before parsing.
     */
    protected String strTableName = "xbus_default_tablename";
    protected Locator locator = null;
    protected int lineNumber = 0;
    protected int columnNumber = 0;
    protected String url;
	

    public ResultSetXMLReader() {
        super();
        // The locator keeps a reference back to this reader, so it always reports the current
        // position fields.
        locator = new Locator(this) ;
    }

    public ResultSetXMLReader(ResultSet rs) {
        super();
        resultSet = rs;
        locator = new Locator(this) ;
    }

    /**
     * Only the two namespace feature URIs are recognised; any other name, including validation,
     * which setFeature accepts, raises SAXNotSupportedException.
     */
    public boolean getFeature(String name)
        throws SAXNotRecognizedException,
        SAXNotSupportedException {
        boolean ret;
        if (name.equals("http://xml.org/sax/features/namespaces"))
            ret = mNameSpaces;
        else if (name.equals("http://xml.org/sax/features/namespace-prefixes"))
            ret = mNameSpacePrefixes;
        else
            throw new SAXNotSupportedException(name + " not yet understood");
        return ret;
    }

    /**
     * Accepts the validation feature as well as the two namespace features, storing it in
     * mValidation.
     */
    public void setFeature(String name, boolean value) throws
        SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals("http://xml.org/sax/features/namespaces")) {
            mNameSpaces = value;
        }
        else if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
            mNameSpacePrefixes = value;
        }
        else if (name.equals("http://xml.org/sax/features/validation")) {
            mValidation = value;
        }
        else
            throw new SAXNotSupportedException(name + " not yet understood");
    }
    /**
     * No property can be read; every name is rejected.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        throw new SAXNotSupportedException(name + " not yet understood");
    }

    private Object mLexicalHandler = null;
    private boolean mValidation;
    /**
     * Only the lexical-handler property is accepted, and the handler is stored as a plain Object.
     */
    public void setProperty(String name, Object value) throws
        SAXNotRecognizedException, SAXNotSupportedException
    {
        if (name.equals("http://xml.org/sax/properties/lexical-handler")) {
            mLexicalHandler = value;
        }
        else
            throw new SAXNotSupportedException(name + " not yet understood");
    }

    public void setEntityResolver(EntityResolver resolver) {
        mEntityResolver = resolver;
    }

    public EntityResolver getEntityResolver() {
        return mEntityResolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        mDTDHandler = handler;
    }

    public DTDHandler getDTDHandler() {
        return mDTDHandler;
    }

    public void setContentHandler(ContentHandler handler) {
        mContentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return mContentHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        mErrorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    /**
     * The input source is ignored because the output always comes from the current result set.
     */
    public void parse(InputSource input) throws IOException, SAXException {
        this.parse("");
    }

    /**
     * Emits startDocument, then one element per row, then endDocument. A content handler must be
     * set before this is called, because it is used without a null check from setDocumentLocator
     * onward.
     */
    public void parse(String systemId) throws IOException, SAXException 
    {
        // A missing result set is reported to the error handler as a fatal error, and ends the parse.
        if (resultSet == null && mErrorHandler != null)
        {
            mErrorHandler.fatalError(new SAXParseException(
                                       "contentHandler threw me", locator,
                                       new Exception("an invalid ResultSet")));
            return;
        }
        if (mContentHandler != null) 
        {
            if (mErrorHandler != null) 
            {
                ParserFeedback feedback = new Feedback(mErrorHandler, locator);
            }
            else 
            {
                ParserFeedback feedback = new DefaultParserFeedback(0);
            }
        }
        // The locator is handed over before startDocument, which is the order SAX expects.
        mContentHandler.setDocumentLocator (locator);

        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            mContentHandler.startDocument ();
            String dbName = rsmd.getCatalogName(1);
            if (dbName.equals(""))
                dbName = "xbus_default_db_name";
            String tabName = strTableName;
            String columnName = "column", value = "";
            // one element per row, with a child element per column
            while (resultSet.next()) {
                // With the default table name, a row with ID 7 and NAME NULL yields
                // <xbus_default_tablename><ID>7</ID><NAME></NAME></xbus_default_tablename>. Rows
                // use an empty namespace URI and no attributes.
                mContentHandler.startElement("", tabName, tabName, new AttributesImpl());
                // JDBC column indexes run from 1 to the column count inclusive.
                for (int i = 1; i <= rsmd.getColumnCount();i++) {
                    // The metadata column name becomes the element name as is.
                    mContentHandler.startElement("", columnName =
                                                 rsmd.getColumnName(i),
                                                 columnName, new AttributesImpl());
                    // SQL NULL becomes an empty string, so a NULL column and an empty-string
                    // column produce the same empty element.
                    if ((value = resultSet.getString(i)) == null)
                        value = "";
                    mContentHandler.characters(value.toCharArray(), 0,
                                               value.length());
                    mContentHandler.endElement("", columnName, columnName);
                }
                mContentHandler.endElement("", tabName, tabName);
            }
            mContentHandler.endDocument ();

        }
        catch (SAXException se) {
            // SAX and SQL failures are passed to the error handler wrapped in a SAXParseException.
            // With no error handler set they are thrown to the caller.
            if (mErrorHandler != null)
            {
                mErrorHandler.fatalError(new SAXParseException("contentHandler threw me", locator, se));
            }
            else
            {
                // The original SAXException reaches the caller unchanged.
                throw se;
            }
        }
        catch (SQLException sqle) {
            if (mErrorHandler != null)
            {
                mErrorHandler.fatalError(new SAXParseException("contentHandler threw me", locator, sqle));
            }
            else
            {
                // The SQLException is wrapped because parse may throw only IOException and
                // SAXException.
                throw new SAXException(sqle);
            }
        }
        finally
        {
            // This runs after both success and failure, so the result set is closed even when the
            // handler threw. Clearing the field sends a repeated parse without setResultSet down
            // the missing-result-set path.
            try
            {
                if (this.resultSet != null)
                {
                    this.resultSet.close();
                    this.resultSet = null;
                }

            }
            catch (SQLException sqle)
            {
                mErrorHandler.fatalError(new SAXParseException("contentHandler threw me", locator, sqle));
            }
        }
    }

    /**
     * Starts at 0 and nothing in this class changes it.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Never assigned in this class, so it starts as null.
     */
    public String getUrl() {
        return url;
    }
    /**
     * @param resultSet The resultSet to set.
     */
    public void setResultSet(ResultSet resultSet) {
        // This must be called again before every later parse, because parse closes the result set
        // and clears this field.
        this.resultSet = resultSet;
    }
    /**
     * @return Returns the resultSet.
     */
    public ResultSet getResultSet() {
        return resultSet;
    }

    public String getTableName() {
        return strTableName;
    }

    /**
     * Takes effect on the next parse, as both the local and qualified name of each row element.
     */
    public void setTableName(String strTableName) {
        this.strTableName = strTableName;
    }

    /**
     * Unlike parse, this also drops the locator and the content handler. The locator is not
     * recreated, so a later parse hands the new handler a null locator.
     */
    public void close() throws SQLException {
        if (resultSet != null)
            resultSet.close();
        resultSet = null;
        locator = null;
        mContentHandler = null;
    }
}
