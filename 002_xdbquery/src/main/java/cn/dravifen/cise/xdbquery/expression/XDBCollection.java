/*
 * Maps an XQuery collection() URI onto a relational table or onto a literal SQL statement, and
 * delivers the rows as XML through a SAX reader. The constructor parses the URI, gets a JDBC
 * connection and loads the column list from database metadata. While the query is compiled, other
 * expressions register column references, WHERE conditions, bound parameters and ORDER BY fields
 * on this object. At run time, sendDoc or resolve builds the SQL once, prepares and caches the
 * statement, binds parameters from the dynamic context and hands the result set to a
 * ResultSetXMLReader. That reader's events are either streamed to a receiver or built into
 * document trees. close releases the connection and the reader, and leaves the object unusable.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.exception.XDBStaticException;
import cn.dravifen.cise.xdbquery.parameter.Parameter;
import cn.dravifen.cise.xdbquery.resultset.ResultSetXMLReader;
import cn.dravifen.cise.xdbquery.sql.Column;
import cn.dravifen.cise.xdbquery.sql.WhereCondition;
import cn.dravifen.cise.xdbquery.util.SaxonExpression;
import cn.dravifen.cise.xdbquery.util.Util;
import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.CollectionURIResolver;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

public class XDBCollection extends XDBAbstractExpression
implements CollectionURIResolver {
	/**
	 * Prepared on the first buildResultSet call and reused afterwards, so the SQL text is fixed
	 * from that point on and only the parameter values are rebound.
	 */
	private PreparedStatement prepStmt;
	private Connection connection;
	private Connection jdbcConnection;
	/**
	 * Set to false in the constructor and not read anywhere in this class.
	 */
	private boolean collectionPathResolved;
	/**
	 * Gates the data-model level tracking in registerReference and sendDoc; the constructor leaves
	 * it false even when mapping is enabled.
	 */
	private boolean mapCollectionPath;
	private boolean mapSQLColumns;
	private boolean mapSQLWhere;
	private boolean mapOrderBy;
	private String collectionURI;
	private String qualifiedTableName;
	private String metaDataTableName;
    public XDBObjectSetReference dataModelRef;
	/**
	 * References registered by expressions that read this collection; makeSelectList turns each
	 * one into a selected column, or into "*" when it names no column.
	 */
	ArrayList columnSelectList;
	/**
	 * Columns of the table or statement result, loaded once by getMetaData; getColumn,
	 * makeParameter and getAllColumnNames look columns up here.
	 */
	private ArrayList tableColumns;
	/**
	 * Bind parameters in registration order, with paramNumber equal to the index at registration;
	 * orderBoundParameters later reorders them to match marker order in the SQL.
	 */
	private ArrayList sqlParameters;
	/**
	 * WHERE fragments pushed by filter expressions; makeSQL uses only the top entry, so any
	 * combining must go through mergeStackConditions beforehand.
	 */
	private Stack conditionStack;
	private ArrayList<String> orderbyFields;
	/**
	 * Outermost path or filter expression that directly encloses this collection; it is this
	 * object itself when no such parent exists.
	 */
	private XDBAbstractExpression pathDefiningExpression;
    /**
     * Context used to evaluate parameter values at bind time; sendDoc, resolve and
     * setDynamicContext must set it before buildResultSet binds.
     */
    private XPathContext dynamicContext;
	private int rowElementID;
	private Integer[] colElementIDs;
	private String tableName;
	private ResultSetXMLReader rsxReader;
	public static int COLLECTION_TYPE_SQL_STATEMENT = 2;	
	public static int COLLECTION_TYPE_TABLE = 1;
	/**
	 * Table form by default; the constructor switches to statement form when the URI has a third
	 * colon-separated part.
	 */
	private int sqlType = COLLECTION_TYPE_TABLE;
	private String sqlStatement;
	private String tagName;

	/**
	 * Climbs through consecutive path and filter parents so that the highest one becomes
	 * pathDefiningExpression; resolveCollectionReference later takes its reference from it.
	 */
	private void initializeCollection() throws XPathException {
		XDBAbstractExpression relNode = getParent();
		pathDefiningExpression = this;	
		while (relNode != null && ((relNode instanceof XDBPathExpression) || (relNode instanceof XDBFilterExpression))) {
			pathDefiningExpression = relNode;
			relNode = relNode.getParent();
		}

		
		try {
			// The reader is created from its class name through the SAX factory, so a SAXException
			// raised there is wrapped as an XPathException.
			rsxReader = (ResultSetXMLReader)XMLReaderFactory.createXMLReader("cn.dravifen.cise.xdbquery.resultset.ResultSetXMLReader");
		} catch (SAXException e) {
            throw Util.makeXPathException(e);
		}
	}
	
	/**
	 * Allocates name-pool codes for the row element and for each result-set column, so that the
	 * names exist in the pool before the reader emits events; a space in the row name becomes an
	 * underscore.
	 */
	private void initializeNamePool(java.sql.ResultSet resultSet) throws SQLException {
		tableName = "customer1w";
        rowElementID = adapter.namePool.allocate("", "", tableName.replace(' ', '_'));
        ResultSetMetaData md = resultSet.getMetaData();
        int columnCount = md.getColumnCount();
        colElementIDs = new Integer[columnCount];
        for (int i=0; i<columnCount; i++) {
            String colName = md.getColumnName(i+1);
            colElementIDs[i] = new Integer(adapter.namePool.allocate("", "", colName));
        }
	}
	/**
	 * Wraps the last dotted segment in square brackets when the connection reports the first
	 * product name checked below. For example, "dbo.Customers" becomes "dbo.[Customers]" and
	 * "db..Customers" becomes "db..[Customers]". Names with more than three segments, or any other
	 * product, come back unchanged.
	 */
	public String getDialetQualifiedTableName() throws SQLException {
		if(jdbcConnection!=null){
		String strProductName=jdbcConnection.getMetaData().getDatabaseProductName();
			if(strProductName.equalsIgnoreCase("Microsoft SQL Server")){
				ArrayList tokens = new ArrayList();
				int offset = 0;
				// Splits on every dot, keeping empty segments, so "a..b" yields the three tokens
				// "a", "" and "b".
				while (true) {
					int p = qualifiedTableName.indexOf('.', offset);
					String token = null;
					if (p < 0) {
						token = qualifiedTableName.substring(offset, qualifiedTableName.length());
						tokens.add(token);
						break;
					}
					token = qualifiedTableName.substring(offset, p);
					offset = p + 1;
					tokens.add(token);
				}
				String catPattern = null;
				String schPattern = null;
				String tabPattern = null;
				if(tokens.size()==1){
					tabPattern = (String)tokens.get(0);
					return '['+tabPattern+']';
				}
				else if(tokens.size()==2){
					schPattern = (String)tokens.get(0);
					tabPattern = (String)tokens.get(1);
					return schPattern+".["+tabPattern+']';
				}
				else if(tokens.size()==3){
					catPattern = (String)tokens.get(0);
					schPattern = (String)tokens.get(1);
					tabPattern = (String)tokens.get(2);
					return catPattern+"."+schPattern+".["+tabPattern+']';
				}				
			}
		}
		return qualifiedTableName; 
	}

	/**
	 * Expects the first subexpression to be the URI literal, for example "xbus:Customers" for a
	 * table or "xbus:Customers:select * from customers" for a statement. A missing argument or a
	 * URI with no colon is a static error.
	 */
	public XDBCollection(
                XDBAdapterContext adapterContext,
                XDBAbstractExpression parent, 
                Expression expr)
                throws XPathException {
        super(adapterContext, parent, expr);
     	metaDataTableName = null;
     	mapCollectionPath = false;
     	mapSQLColumns = false;
     	mapSQLWhere = false;
     	mapOrderBy = false;
     	// Mapping enables column, WHERE and ORDER BY push-down, but collection-path mapping stays
     	// off in either case.
     	if (adapter.mappingEnabled) {
     		mapCollectionPath = false;
     		mapSQLColumns = true;
     		mapSQLWhere = true;
     		mapOrderBy = true;
     	}
     	sqlParameters = new ArrayList();
     	columnSelectList = new ArrayList();
     	tableColumns = new ArrayList();
     	conditionStack = new Stack();
        orderbyFields = new ArrayList<String>();
        // Starts with a reference to this collection itself; getCollectionReference may later
        // replace it with the enclosing path expression's reference.
        collectionReference = new XDBObjectSetReference(adapter, this, this);
        collectionPathResolved = false;
        if (expr != null) {
            Iterator it = expr.iterateSubExpressions();
            if (!it.hasNext()) {
                throw new StaticError("Illegal URI in collection");
            }
            collectionURI = Util.stripQuotes(((Expression)it.next()).toString());
            // The limit of 3 keeps any further colons inside the SQL text, so "xbus:T:select a:b"
            // gives the statement "select a:b".
            String parts[] = collectionURI.split(":", 3);
            // at least a prefix and a table name are required
            if(parts.length<2)
            	throw new StaticError("Illegal URI in collection : It should like xbus:northwind..Customers or xbus:Customers:select * from customers");
            qualifiedTableName = "";
            if(parts.length > 2){
            	sqlType = COLLECTION_TYPE_SQL_STATEMENT;
            	sqlStatement = parts[2];
            	// the statement runs as given, so no condition can join it
            	mapSQLWhere = false;
            	qualifiedTableName = parts[1];
            }
            else{
            	sqlType = COLLECTION_TYPE_TABLE;
            	qualifiedTableName = parts[1];
            }
            try {
                // A missing table raises XPST0005 only when the adapter asks for static
                // empty-sequence checks; otherwise the collection is built with no columns and the
                // query proceeds.
                if (!getMetaData() && adapter.staticCheckEmptySequence)
                { 
                    throw new XDBStaticException("XPST0005", "Table " +qualifiedTableName+" does not exist", expr);
                }
                initializeCollection();
            } catch(SQLException sqle) {
                throw Util.makeXPathException(sqle);
            }
        }
    }
	public int getSqlType() {
		return sqlType;
	}
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
    /**
     * Ignores the given context and always hands back this collection's own reference.
     */
    public XDBObjectSetReference processMapping(XDBObjectSetReference context)
    throws XPathException {
        return collectionReference;
    }
	
	/**
	 * Gets the JDBC connection for the URI and fills tableColumns. It returns false only when the
	 * table form finds no matching table; the statement form always returns true. The connection
	 * is kept for all later SQL on this collection.
	 */
	private boolean getMetaData() throws SQLException {
		
		XBusDataSource ds = adapter.datasource;
		jdbcConnection = ds.getJdbcConnection(collectionURI);
		DatabaseMetaData dbMeta = jdbcConnection.getMetaData();
		int offset = 0;
		if(sqlType!=COLLECTION_TYPE_TABLE) {
			// the rows are named after the table part and carry the statement's columns
			metaDataTableName = qualifiedTableName;
			PreparedStatement ps = jdbcConnection.prepareStatement(sqlStatement);
			try {
				// Column metadata comes from the prepared, unexecuted statement; a driver that
				// returns null here leaves the column list empty.
				ResultSetMetaData md = ps.getMetaData();
				for (int i = 1; md != null && i <= md.getColumnCount(); i++)
					tableColumns.add(new Column(md.getColumnName(i), md.getColumnType(i)));
			} finally {
				ps.close();
			}
			return true;
		}
		ArrayList tokens = new ArrayList();
		while (true) {
			int p = qualifiedTableName.indexOf('.', offset);
			String token = null;
			if (p < 0) {
				token = qualifiedTableName.substring(offset, qualifiedTableName.length());
				tokens.add(token);
				break;
			}
			token = qualifiedTableName.substring(offset, p);
			offset = p + 1;
			tokens.add(token);
		}
		String catPattern = null;
		String schPattern = null;
		String tabPattern = null;
		if(tokens.size()==1)
			tabPattern = (String)tokens.get(0);
		if(tokens.size()==2){
			schPattern = (String)tokens.get(0);
			tabPattern = (String)tokens.get(1);
		}
		if(tokens.size()==3){
			catPattern = (String)tokens.get(0);
			schPattern = (String)tokens.get(1);
			tabPattern = (String)tokens.get(2);
			// An empty middle segment, as in "db..Customers", becomes a null schema pattern, so
			// the lookup matches that table in any schema.
			if(schPattern.equals(""))
				schPattern = null;
		}
		tokens = null;
		
		// Only the first table returned is used, and its stored name (column 3, TABLE_NAME)
		// replaces the pattern for the column lookup below.
		ResultSet rs = dbMeta.getTables(catPattern, schPattern, tabPattern, null);
		if (!rs.next()) {
			if (rs != null)
				rs.close();
			rs = null;
			return false;
		} else {
			metaDataTableName = rs.getString(3);
		}
		if (rs != null)
			rs.close();
		rs = null;
        rs = dbMeta.getColumns(catPattern, schPattern, metaDataTableName, "%");
        while (rs.next()) {
            // Columns 4 and 5 of getColumns are COLUMN_NAME and DATA_TYPE, the name and the
            // java.sql.Types code.
            tableColumns.add(new Column(rs.getString(4), rs.getInt(5)));
        }
		if (rs != null)
			rs.close();
		rs = null;
        dbMeta = null;
		return true;
	}
	/**
	 * Once "*" is in the list every later column is ignored; a null column means the whole row, so
	 * it replaces the list with "*". For example, adding "A", then null, then "B" leaves just "*".
	 * Duplicate names are added once.
	 */
	private void addSelectColumn(ArrayList cols, String col) {
        if (cols.contains("*")) {
            return;
        }
        if (col == null) {
            cols.clear();
            cols.add("*");
        } else {
            if (!cols.contains(col)) {
                cols.add(col);
            }
        }
    }
    /**
     * Builds a comma-separated column list from the registered references, falling back to "*"
     * when column mapping is off.
     */
    private String makeSelectList() throws XPathException {
        if (!mapSQLColumns) {
            return "*";
        }
        String colName = null;
        ArrayList cols = new ArrayList();       
        // A for reads columns through its variable; a collection() call itself gives documents that
        // may be read in ways that register no column, so it keeps every column.
        if (pathDefiningExpression == this || !(pathDefiningExpression.getParent() instanceof XDBForExpression)) {
            colName = collectionReference.getColumnName();
            addSelectColumn(cols, colName);
        }

        // A null reference, or one without a column name, forces "*".
        Iterator it = columnSelectList.iterator();
        while (it.hasNext()) {
            XDBObjectSetReference ref = (XDBObjectSetReference)it.next();
            colName = null;
            if (ref != null) {
                colName = ref.getColumnName();
            }
            addSelectColumn(cols, colName);
        }

        // When nothing was registered, a reference below row level still selects its own column
        // (which may be null and so give "*"); at row level or above, the first table column is
        // used. That second case fails with an index error if the table has no columns.
        if (cols.isEmpty()) {
            colName = null;
            if (collectionReference.getType() < XDBObjectSetReference.ROW_LEVEL) {
                colName = collectionReference.getColumnName();
            } else {
                colName = ((Column)tableColumns.get(0)).name;
            }
            addSelectColumn(cols, colName);
        }

        int colsAdded = 0;
        String colList = "";
        for (it = cols.iterator(); it.hasNext(); colsAdded++) {
            if (colList.length() > 0) {
                colList += ", ";
            }
            colList += it.next();
        }
        return colList;
    }
	
	/**
	 * Produces a list of double-quoted names with the trailing comma removed; for columns A and B
	 * it returns " \"A\",\"B\"". With no columns it returns an empty string.
	 */
	public String getAllColumnNames()throws SQLException{
		String columns=" ";
		for(int i=0;i<tableColumns.size();i++){
			columns+="\""+((Column)tableColumns.get(i)).name+'\"'+',';
		}
		return columns.substring(0,columns.length()-1) ;	
	}
	public int getParameterStackSize() {
		return sqlParameters.size();
	}

	public void pushCondition(WhereCondition cond) {
		conditionStack.add(cond);
	}

	/**
	 * Returns null on an empty stack instead of throwing, which makeSQL relies on when no filter
	 * was pushed.
	 */
	public WhereCondition popCondition() {
        if (conditionStack.size() > 0) {
        	return (WhereCondition)conditionStack.pop();
        } else {
        	return null;
        }
	}

	public int getConditionStackSize() {
		return conditionStack.size();
	}
	/**
	 * Assembles SELECT, FROM, an optional WHERE or row-range clause, and ORDER BY. The parameter
	 * is not read; the table name always comes from getDialetQualifiedTableName.
	 */
	private String makeSQL(String qualifiedTableName) throws XPathException {
        String sql="";
        String position = "";
        try{
            String table=getDialetQualifiedTableName();
            sql = "SELECT " + makeSelectList() + " FROM " + table;
            if (mapSQLWhere) { 
                String finalWhere = null;
                WhereCondition where = popCondition();

                if (where != null) {
                    finalWhere = where.whereStr;
                }
                if (finalWhere != null) {
                	// A top condition of the form "position()(3 to 5)" is trimmed to "3 to 5" and
                	// split on "to", giving from 3 and to 5. Those bounds then become a
                	// dialect-specific row range instead of a WHERE clause.
                	if(finalWhere.startsWith("position()(")){
                		finalWhere=finalWhere.substring("position()(".length(),finalWhere.length()-1);
                		String positionStr[] = finalWhere.split("to");
                		int from =Integer.valueOf(positionStr[0].trim());
                		int to = Integer.valueOf(positionStr[1].trim());
                		// With no connection, or a product that none of the branches match, the
                		// range is dropped and the plain SELECT returns every row.
                		if(jdbcConnection!=null){
                			String productName=jdbcConnection.getMetaData().getDatabaseProductName();
                			if(productName.equalsIgnoreCase("Microsoft SQL Server")){
                                Statement st = jdbcConnection.createStatement();
                                ResultSet versionSet = st.executeQuery("select @@version v");                               
                                String version = "";        
                                while (versionSet.next()) {
                                    version = versionSet.getString(1);
                                }
                                st.close();
                                if (!(version.equals(null)) && !version.startsWith("Microsoft SQL Server 2000")) { 
                                    // If the table has no primary key, the helper returns null and
                                    // the unrestricted SELECT is kept.
                                    String newSql = make_SQLSERVER2000_Sql(table, from, to);
                                    if (newSql != null) {
                                        sql = newSql;
                                    }
                                }                       
                            }else if(productName.equalsIgnoreCase("MySQL")){
                                // Converts the inclusive one-based range into an offset and a
                                // count; for 11 to 20 this appends " limit 10,10".
                                position =" limit " + (from-1) + "," + (to-from+1);
                                sql += position;
                            }else if(productName.equalsIgnoreCase("Oracle")){
                                // Numbers the rows in an inner query, keeps those numbered up to
                                // "to", then filters from "from" onward in the outer query; the
                                // outer select names every table column so that the numbering
                                // column is left out.
                                String columnNames=getAllColumnNames();
                                sql= "select "+ columnNames +" from (select rownum r,"+
                                         "t1.* from "+table+" t1 where rownum <= "+to+" ) t2 where t2.r >= "+from;
                            }
                        }
                    }else{
                        sql = sql+" WHERE " + finalWhere;
                    }//end position()
                }
            }//where
            // Fields are joined in the order they were added, with no space after each comma.
            if (mapOrderBy) {
                String orderbyClause = "";
                for (String s: orderbyFields) {
                    if (!orderbyClause.equals("")) {
                        orderbyClause+=",";
                    }
                    orderbyClause += s;
                }
                if (!orderbyClause.equals("")) {
                    sql += " ORDER BY " + orderbyClause;                    
                }
            }
    }catch(SQLException sqle){
        throw Util.makeXPathException(sqle);
    }
	return sql; 
}
	/**
	 * Expects a name holding "..", as produced for "db..[T]". It switches the statement's database
	 * to "db", asks the catalog procedure for T's primary key, and pages on that key. For from 11
	 * and to 20, it takes the top 10 rows whose key is not among the first 10 keys, ordered by
	 * key.
	 */
	private String make_SQLSERVER2000_Sql(String pathname, int from, int to)throws SQLException{
		String databaseName = pathname.substring(0, pathname.indexOf("..")); 
		String tablename = pathname.substring(pathname.indexOf("..")+2, pathname.length());
		tablename = tablename.replace("[", "");
		tablename = tablename.replace("]", "");
		String primaryKey = null;
		
		Statement st = jdbcConnection.createStatement(); 
		st.execute("use " + databaseName+";");
		ResultSet result = st.executeQuery("Execute sp_pkeys @table_name=N'"+tablename+"'");
		if(result.next())
			primaryKey = result.getString("COLUMN_NAME");
		st.close();
		if(primaryKey==null)
			return null; 
		String sql=null;
		// A start of 0 means no rows are skipped, so a single TOP of "to" rows is enough.
		if(from == 0){
			sql = "select top "+to+" * "+
						 "from "+pathname;
		}
		else{
			int top1 = to - from+1;
			int top2 = from - 1;
			String innerQuery =
						"select top "+ top1 +" * "+
						"from " + pathname +" " +
						"where "+ primaryKey +" not in( " +
						"select top "+ top2 +" "+primaryKey +" "+
						"from "+ pathname +" " +
						"order by "+primaryKey+")"+ 
						" order by " +  primaryKey;
			sql =  "select * from ("+innerQuery+" ) tempname ";				

		}
		return sql;
	}
		
	/**
	 * JDBC parameter indexes are one-based, so list entry i binds to marker i+1.
	 */
	private void bindSQLParamters(PreparedStatement prepStmt) throws XPathException, SQLException {
        int paramCount = sqlParameters.size();
		Parameter param;
		for (int i=0; i<paramCount; i++) {
			param = (Parameter)sqlParameters.get(i);
			param.bind(dynamicContext, prepStmt, i+1);
		}
	}
	
	private String orderBoundParameters(String sql) throws XPathException {
		int paramCount = sqlParameters.size();
        if (paramCount == 0) {
            return sql;
        }
        String newSQL = "";
        ArrayList newParameters = new ArrayList();
        int offset = 0;
        for (int p=0; p<paramCount; p++) {
            int pos = sql.indexOf("@param", offset);
            if (pos < 0) {
                throw new StaticError("Parameter marker missing for param:" + p +" "+sql);
            }
            newSQL += sql.substring(offset, pos);
            newSQL += "?";

            // Skips the six characters of "@param" and then the three-digit number that follows.
            pos += 6;
            String paramStr = sql.substring(pos, pos+3);
            pos += 3;
            int paramNumber = Integer.parseInt(paramStr);
            for (int i=0; i<paramCount; i++) {
            	Parameter param = (Parameter)sqlParameters.get(i);
                if (param.paramNumber == paramNumber) {
                    newParameters.add(param);
                    break;
                }
            }
            offset = pos;
        }
        sqlParameters = newParameters;
		newSQL += sql.substring(offset, sql.length());
		return newSQL;
	}
	
	/**
	 * The SQL is generated and prepared only once; later calls reuse the cached statement and just
	 * rebind and re-execute it.
	 */
	private ResultSet buildResultSet() throws SQLException, XPathException {
		if (prepStmt == null) {
			String sql="";
			if(sqlType ==COLLECTION_TYPE_SQL_STATEMENT )
				sql=sqlStatement;
			else
				sql = makeSQL(qualifiedTableName);
			adapter.log(this, "Prepared sql:" + sql);
			// Must run before prepareStatement, because the driver sees only "?" placeholders and
			// the parameter list has to be reordered first.
			sql = orderBoundParameters(sql);
			prepStmt  = jdbcConnection.prepareStatement(sql);
		}
		if (mapSQLWhere) {
			bindSQLParamters(prepStmt);
		}
		return prepStmt.executeQuery();
	}

    /**
     * Iterator handed back from resolve; each call to next parses the reader's current result set
     * into a new document tree.
     */
    private class CollectionMappingFunction implements SequenceIterator
    {
        public String baseURI;
        public String stylesheetURI;
        public SourceLocator locator;
        public XPathContext context;
        private SAXSource source;
        private Item current;

        public CollectionMappingFunction(SAXSource s, XPathContext context) {
            this.context = context;
            this.source = s;
        }
        public Item map(Item item) throws XPathException {
            current = null;
            return null;
        }
        /**
         * Returns null, which ends the sequence, once the reader holds no result set; otherwise
         * the SAX source is replayed into a fresh builder and the resulting root is returned.
         */
        public Item next() throws XPathException {
            ResultSet rs = rsxReader.getResultSet();
            if (rs == null) {
                return null;
            }
            
            Controller controller = context.getController();
            Builder b = controller.makeBuilder();
            Sender sender = new Sender(b.getPipelineConfiguration());
            sender.send(source, b);
            current = b.getCurrentRoot();
            // Resets the builder after its root is taken, so it does not keep a reference to that
            // tree.
            b.reset();
            return current;
        }
        public void close() {}
        public Item current() {
            return current;
        }
        public SequenceIterator getAnother() throws XPathException {
            return null;
        }
        public int getProperties() {
            return 0;
        }
        public int position() {
            return 0;
        }
    }
	
	/**
	 * Pushes the collection's rows as SAX events straight into the given receiver. dynamicContext
	 * is set first because buildResultSet binds parameters against it.
	 */
	public void sendDoc(XPathContext c, Receiver out) throws XPathException {
		dynamicContext = c;
		PipelineConfiguration pipe = out.getPipelineConfiguration();
        // Gives the receiver a pipeline configuration from the controller when it has none, since
        // the Sender below needs one.
        if(pipe == null) {
		    pipe = c.getController().makePipelineConfiguration();
		    out.setPipelineConfiguration(pipe);
        }
        
        Controller controller = c.getController();
        
        // Called for its side effect: it adopts the enclosing path expression's reference before
        // that reference is used to build the data-model context.
        getCollectionReference();
        dataModelRef = collectionReference.makeContext(adapter, null);
        ResultSet resultSet = null;
        try {
            // Statement-form collections, and table-form ones whose lookup failed, still need a
            // row element name, so the URI's table part is used.
            if (metaDataTableName == null) {
                metaDataTableName = qualifiedTableName;
            }
            resultSet = buildResultSet();
            int modelLevels = 0;
            if (mapCollectionPath) {
                modelLevels = 0;
                int refType = dataModelRef.getType();  
                if ((refType & XDBObjectSetReference.TABLE_LEVEL) > 0) {
                    modelLevels = 4;
                } 
                if ((refType & XDBObjectSetReference.ROW_LEVEL) > 0) {  
                    modelLevels = 4;
                } 
                if ((refType & XDBObjectSetReference.COLUMN_LEVEL) > 0) {  
                    modelLevels = 3;
                } 
                if ((refType & XDBObjectSetReference.TEXT_LEVEL) > 0) {
                    modelLevels = 2;
                } 
            } else {  
                modelLevels = 4;
            }
            initializeNamePool(resultSet);
            rsxReader.setResultSet(resultSet);
            rsxReader.setTableName(metaDataTableName);

            SAXSource source = new SAXSource();
            source.setXMLReader(rsxReader);

            // When the executable strips input type annotations, the receiver is wrapped so that
            // the emitted nodes carry none.
            if(controller.getExecutable().stripsInputTypeAnnotations()) {
                out = controller.getConfiguration().getAnnotationStripper(out);
            }	

            Sender sender = new Sender(pipe);
            sender.send(source, out);
        } catch (SQLException sqle) {
            // The reader is closed before the original SQL error is rethrown; an error while
            // closing replaces the original one.
            try {
                rsxReader.close();
            } catch (SQLException e) {
                throw Util.makeXPathException(e);
            }
            throw Util.makeXPathException(sqle);
        }       
	}

    /**
     * Collection resolver entry point. It runs the query at once but returns an iterator that
     * builds document nodes only when next is called; href and base are not read.
     */
    public SequenceIterator resolve(String href, String base, XPathContext context) throws XPathException {
        dynamicContext = context;
        getCollectionReference();
        dataModelRef = collectionReference.makeContext(adapter, null);
            ResultSet resultSet = null;
        try {
            if (metaDataTableName == null) {
                metaDataTableName = qualifiedTableName;
            }

            resultSet = buildResultSet();

            int modelLevels = 0;
            if (mapCollectionPath) {
                modelLevels = 0;
                int refType = dataModelRef.getType();
                if ((refType & XDBObjectSetReference.TABLE_LEVEL) > 0) {
                    modelLevels = 4;
                }
                if ((refType & XDBObjectSetReference.ROW_LEVEL) > 0) {  
                    modelLevels = 4;
                }
                if ((refType & XDBObjectSetReference.COLUMN_LEVEL) > 0) {  
                    modelLevels = 3;
                }
                if ((refType & XDBObjectSetReference.TEXT_LEVEL) > 0) {  
                    modelLevels = 2;
                }
            } else { 
                modelLevels = 4;
            }

            initializeNamePool(resultSet);
            rsxReader.setResultSet(resultSet);
            rsxReader.setTableName(metaDataTableName);

            SAXSource saxsrc = new SAXSource();
            saxsrc.setXMLReader(rsxReader);

            return new CollectionMappingFunction(saxsrc, context);
        } catch (SQLException sqle) {
            throw Util.makeXPathException(sqle);
        }
    }

    /**
     * Starts from this collection's reference and climbs Saxon parents from the variable
     * reference. Each enclosing path expression refines the reference by its last axis step, so
     * $v/a/b narrows it twice.
     */
    public XDBObjectSetReference makePathRelationalReference(VariableReference varRef) throws XPathException {
        Expression currExpr = SaxonExpression.getParent(varRef);
        XDBObjectSetReference newRef = collectionReference;
        while (currExpr instanceof PathExpression) {
            PathExpression path = (PathExpression)currExpr;
            newRef = newRef.makeContext(adapter, (AxisExpression)path.getLastStep());
            currExpr = SaxonExpression.getParent(currExpr);
        }
        return newRef;
    }

    public void addOrderByField(String orderby) throws XPathException {
        orderbyFields.add(orderby);
    }	

	/**
	 * Numbers each parameter by its position at registration time; orderBoundParameters matches
	 * these numbers against the three-digit marker suffixes.
	 */
	public Parameter addParamter(Parameter par) throws XPathException {
		par.paramNumber = sqlParameters.size();
		sqlParameters.add(par);
		return par;
	}
	
	/**
	 * Only the outermost expression of a path registers a column, because references whose parent
	 * is a path expression are ignored. With path mapping on, the data-model context is replaced
	 * whenever the new reference's highest level is lower than the current one.
	 */
	public void registerReference(XDBAbstractExpression expr, XDBObjectSetReference ref) throws XPathException {
		XDBAbstractExpression parent = expr.getParent();
		if(parent instanceof XDBPathExpression)
		    return; 
		if (mapCollectionPath) { 
			int currLevel = dataModelRef.getHighestLevel();
			int newLevel = ref.getHighestLevel();
			if (newLevel < currLevel) {
				dataModelRef=ref.makeContext(adapter, null);
			}
		}
		columnSelectList.add(ref);
	}

    public String getTableName() {
        return metaDataTableName;
    }
	/**
	 * Closes the connection and the reader, ignoring SQL errors, and nulls the lists and
	 * references; any later use of the collection fails.
	 */
	public void close() {
		if (jdbcConnection != null) {
			try { 
				jdbcConnection.close();
			} catch (SQLException sqle) {}
		}
		jdbcConnection = null; 
		if (tableColumns != null)
			tableColumns.clear(); 
		tableColumns = null;
		if (sqlParameters != null)
			sqlParameters.clear();
		sqlParameters = null;
		if (columnSelectList != null)
			columnSelectList.clear();
		columnSelectList = null;
		if (rsxReader != null) {
			try {
				rsxReader.close();
			} catch (SQLException sqle) {}
		}
		rsxReader = null;
        dynamicContext = null;
        prepStmt = null;
        colElementIDs = null;
        orderbyFields = null;
        dataModelRef = null;
        collectionReference = null;
	}
	
	/**
	 * Exact, case-sensitive name match against the loaded columns; returns null when no column
	 * matches.
	 */
	public Column getColumn(String name) {
        Iterator it = tableColumns.iterator();
        Column col;
        while (it.hasNext()) {
            col = (Column)it.next();
            if (col.name.equals(name)) {
                return col;
            }
        }
        return null;
	}
	
	/**
	 * Pops the top two conditions and pushes back "(top and second)", or "or" for any other
	 * operation type. For example, with "x>1" on top of "y<2" the result is "(x>1 and y<2)". With
	 * fewer than two entries it does nothing.
	 */
	public void mergeStackConditions(int operationType) {
		if (conditionStack.size() < 2)
			return;
		String cond = popCondition().whereStr;
		String newCond = "(" + cond;
		if (operationType == Token.AND) {
			newCond += " and ";
		} else {
			newCond += " or ";
		}
		cond = popCondition().whereStr;
		newCond += cond + ")";
		pushCondition(new WhereCondition(newCond));
	}
	/**
	 * Removes the most recently added parameters; asking for more than are present throws
	 * IndexOutOfBoundsException.
	 */
	public void popParameters(int toPop) {
		for (int i=0; i<toPop; i++) {
			sqlParameters.remove(sqlParameters.size() - 1);
		}
	}
	
	/**
	 * Returns null when WHERE mapping is off, which tells callers not to push the condition down.
	 * When no column has this name, a null column is passed on.
	 */
	public Parameter makeParameter(String colName, Value valueExpr) {
		if (!mapSQLWhere)
			return null;
		Column targetColumn = null;
		Iterator it = tableColumns.iterator();
		while (it.hasNext()) {
			Column col = (Column)it.next();
			if (col.name.equals(colName)) {
				targetColumn = col;
				break;
			}
		}
		return Parameter.makeParameter(targetColumn, valueExpr);
	}
	public Parameter makeParameter(String colName, Expression valueExpr) {
		if (!mapSQLWhere)
			return null;
		Column targetColumn = null;
		Iterator it = tableColumns.iterator();
		while (it.hasNext()) {
			Column col = (Column)it.next();
			if (col.name.equals(colName)) {
				targetColumn = col;
				break;
			}
		}
		return Parameter.makeParameter(targetColumn, valueExpr);
	}
	public boolean canMapCollectionPath() {
		return mapCollectionPath;
	}
	public boolean canMapSQLWhere() {
		return mapSQLWhere;
	}
	/**
	 * Adopts the outer path expression's reference when it has one, so that columns resolve
	 * against the full path instead of the bare collection.
	 */
	private void resolveCollectionReference() { 
		if (pathDefiningExpression != this) { 
            XDBObjectSetReference newRef = pathDefiningExpression.getCollectionReference();
			if (newRef != null) { 
				collectionReference = newRef;
			}
		}
	}
    public XDBObjectSetReference getCollectionReference() {
        resolveCollectionReference();
        return collectionReference;
    }
	public void setDynamicContext(XPathContextMajor context) {
        dynamicContext = context;
	}
	public Connection getJdbcConnection() {
		return jdbcConnection;
	}
}
