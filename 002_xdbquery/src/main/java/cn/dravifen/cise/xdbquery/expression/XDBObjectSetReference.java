/*
 * Tracks where an XPath path stands inside a relational collection, as a bit mask of levels
 * (table, row, column, text) plus the column name the path has reached. makeContext does the main
 * work. It copies the reference and moves the mask along the step's axis. It then checks the
 * step's name or kind test against the collection's table and columns, and can raise a static
 * empty-sequence error. An upward step taken from a column adds the reference to the collection's
 * column select list.
 */
package cn.dravifen.cise.xdbquery.expression;

import cn.dravifen.cise.xdbquery.XDBAdapterContext;
import cn.dravifen.cise.xdbquery.exception.XDBStaticException;
import cn.dravifen.cise.xdbquery.sql.Column;
import cn.dravifen.cise.xdbquery.util.Util;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class XDBObjectSetReference {
  /**
   * Level bits, one per relational depth. A mask may hold several at once: a descendant step from
   * a table gives ROW|COLUMN|TEXT = 7, and 0 means the step can select nothing.
   */
  public static final int TABLE_LEVEL = 0x08;
  public static final int ROW_LEVEL = 0x04;
  public static final int COLUMN_LEVEL = 0x02;
  public static final int TEXT_LEVEL = 0x01;

  private int type; // 标识当前引用处于何种级
  /**
   * Stays null until a step names a column, or names something other than the table name at row
   * level.
   */
  String columnName;

  public XDBCollection collection;
  public XDBAbstractExpression creator;

  private XDBAdapterContext adapter;

  public XDBObjectSetReference(XDBAdapterContext adapterContext,
      XDBCollection collection, XDBAbstractExpression creator) {
    this.collection = collection;
    this.adapter = adapterContext;
    this.type = TABLE_LEVEL;
    this.creator = creator;
  }

  public XDBCollection getCollection() {
    return collection;
  }

  public XDBCollection setCollection(XDBCollection collection) {
    this.collection = collection;
    return collection;
  }

  public XDBAdapterContext getAdapterContext() {
    return adapter;
  }

  public XDBAdapterContext setAdapterContext(XDBAdapterContext xdbac) {
    adapter = xdbac;
    return xdbac;
  }

  /**
   * Takes the element name from the NameTest's toString, as the text between the first "(" and the
   * first ",", so it depends on that string form.
   */
  private String getNameTestString(NameTest nameTest) {
    String nameTestString = nameTest.toString();
    //取NameTest字符串中"("与","之间的部分
    final int start = nameTestString.indexOf("(");
    final int end = nameTestString.indexOf(",");
    nameTestString =
        nameTestString.substring(start + 1, end);
    return nameTestString;
  }

  /**
   * Returns a reason why the kind test can never match, or null. Only element, text and document
   * kinds exist here, and text nodes exist only when the text bit is set.
   */
  private String checkEmptyKindTest(AxisExpression axis, NodeKindTest nodeKindTest) throws XPathException {
    int kindTest = nodeKindTest.getPrimitiveType();
    if ((kindTest != Type.ELEMENT) && (kindTest != Type.TEXT) && (kindTest != Type.DOCUMENT)) {
      return "Relational collections never contain " + nodeKindTest + " node kinds";
    }
    if (kindTest == Type.TEXT && (type & TEXT_LEVEL) == 0) {
      return "This type of relational node is never a text node";
    }
    return null;
  }

  /**
   * Returns a reason why the name test can never match at the new level, or null. The checks
   * compare the whole mask, so a mask with several bits (after a descendant or ancestor step)
   * passes the row, column and text checks.
   */
  private String checkEmptyNameTest(AxisExpression axis, NameTest nameTest) throws XPathException {
    String nameTestString = getNameTestString(nameTest);
    byte axisType = axis.getAxis();

    if (axisType == Axis.ATTRIBUTE) {
      return "Relational nodes never contain attributes";
    }
    if ((type & TABLE_LEVEL) <= 0) {

    }
    // At row level only the table name selects rows: for table EMP, the step child::DEPT yields an
    // error message.
    if (type == ROW_LEVEL) {
      String expectedTableName = collection.getTableName();
      if (nameTestString != null && !nameTestString.equals(expectedTableName)) {
        return "Row elements from this collection have the name " + expectedTableName + " and cannot be selected with the name "
            + nameTestString;
      }
    }

    // At column level the name must be a column of the collection.
    if(this.type == COLUMN_LEVEL && nameTestString != null){
      Column colm = collection.getColumn(nameTestString);
      if(colm == null){
        return "Column " + nameTestString + " is not defined in table "
            + collection.getTableName();
      }
    }
    
    // Text nodes have no element children, so any name test at pure text level is empty.
    if (type == TEXT_LEVEL) {
      //错误!关系集合中的文本节点不可以包含子节点
      return "This step creates too many steps in a relational collection path";
    }
    return null;
  }

  private void checkSupported(AxisExpression axis) throws XPathException {
    NodeTest nodeTest = axis.getNodeTest();
    String nameTestString = null;
    if (nodeTest == null) {
      nameTestString = "???";
    }

    if (nodeTest != null && nodeTest instanceof NameTest) {
      NameTest nameTestNode = (NameTest) nodeTest;
      if (nameTestNode.getPrimitiveType() != Type.ELEMENT) {
        throw new XDBStaticException(
            "Unsupported node name test in a relational collection:", axis);
      }
    }

    // check NodeKindTest
    if (nodeTest != null && nodeTest instanceof NodeKindTest) {
      NodeKindTest nodeKindTestNode = (NodeKindTest) nodeTest;
      int nodeKind = nodeKindTestNode.getPrimitiveType();
      if (nodeKind != Type.ELEMENT && nodeKind != Type.TEXT) {
        throw new XDBStaticException(
            "Kind test is not supported on a relational collection", axis);
      }
    }
  }

  /**
   * Builds the reference for one more path step. The adapter context passed in goes only to the
   * new object; the empty-sequence check reads this reference's own adapter. A null axis just
   * copies the state.
   */
  public XDBObjectSetReference makeContext(XDBAdapterContext adapterContext,
      AxisExpression axis) throws XPathException {
    XDBObjectSetReference newRef = new XDBObjectSetReference(adapterContext, this.collection,
        this.creator);
    newRef.type = this.type; // 从this反映到newRef
    
    // A copy with no step keeps the column name only when the mask holds no table or row bit, that
    // is, a value below 4.
    if (axis == null) {
    	if (newRef.getType() < ROW_LEVEL) {
    		newRef.columnName = columnName;
    	}
    	return newRef;
    }
    
    //判断axis对应的到底是子级，父级还是别的级,要重新给newRef.type赋值
    byte axisType = axis.getAxis();
    // An upward step leaves a column that the path has read, so that column is selected too.
    if ((axisType == Axis.ANCESTOR || axisType == Axis.ANCESTOR_OR_SELF || axisType == Axis.PARENT) && columnName != null) {
      // Adds this reference, the one that still holds the column, and not newRef.
      collection.columnSelectList.add(this);
    }
    // CHILD shifts right: TABLE 8, ROW 4, COLUMN 2, TEXT 1, then 0. PARENT shifts left, so ROW 4
    // becomes TABLE 8 and TABLE 8 becomes 16, which holds no level bit. ANCESTOR sets every bit
    // above the lowest set bit, and DESCENDANT every bit below the highest. The _OR_SELF forms
    // also keep the current bits.
    switch (axisType) {
    case Axis.ANCESTOR:
      if ((newRef.type & TEXT_LEVEL) > 0) {
        newRef.type = TABLE_LEVEL | ROW_LEVEL | COLUMN_LEVEL;
        break;
      }
      if ((newRef.type & COLUMN_LEVEL) > 0) {
        newRef.type = TABLE_LEVEL | ROW_LEVEL;
        break;
      }
      if ((newRef.type & ROW_LEVEL) > 0) {
        newRef.type = TABLE_LEVEL;
      }
      break;
    case Axis.ANCESTOR_OR_SELF:
      if ((newRef.type & TEXT_LEVEL) > 0) {
        newRef.type |= TABLE_LEVEL | ROW_LEVEL | COLUMN_LEVEL;
        break;
      }
      if ((newRef.type & COLUMN_LEVEL) > 0) {
        newRef.type |= TABLE_LEVEL | ROW_LEVEL;
        break;
      }
      if ((newRef.type & ROW_LEVEL) > 0) {
        newRef.type |= TABLE_LEVEL;
      }
      break;
    case Axis.ATTRIBUTE:
    case Axis.SELF:
      break;
    case Axis.CHILD:
      newRef.type >>= 1;
      break;
    case Axis.DESCENDANT:
      if ((newRef.type & TABLE_LEVEL) > 0) {
        newRef.type = ROW_LEVEL | COLUMN_LEVEL | TEXT_LEVEL;
        break;
      }
      if ((newRef.type & ROW_LEVEL) > 0) {
        newRef.type = COLUMN_LEVEL | TEXT_LEVEL;
        break;
      }
      if ((newRef.type & COLUMN_LEVEL) > 0) {
        newRef.type = TEXT_LEVEL;
      }
      break;
    case Axis.DESCENDANT_OR_SELF:
      if ((newRef.type & TABLE_LEVEL) > 0) {
        newRef.type |= ROW_LEVEL | COLUMN_LEVEL | TEXT_LEVEL;
        break;
      }
      if ((newRef.type & ROW_LEVEL) > 0) {
        newRef.type |= COLUMN_LEVEL | TEXT_LEVEL;
        break;
      }
      if ((newRef.type & COLUMN_LEVEL) > 0) {
        newRef.type |= TEXT_LEVEL;
      }
      break;
    case Axis.PARENT:
      newRef.type <<= 1;
      break;
    // Any other axis, such as following or preceding, is rejected with a static error.
    default:
		throw new XDBStaticException(
				null, 
				"Unsupported axis type in a relational collection:",
				axis);
    }

    //检查NodeTest是否正确
    String errorMessage = null;

    NodeTest test = axis.getNodeTest();

    if (test instanceof NameTest) {
      NameTest nameTest = (NameTest) test;

      //检查是否错误是空集中情况
      errorMessage = newRef.checkEmptyNameTest(axis, nameTest);
      if (errorMessage == null) {
    	  String colName = getNameTestString(nameTest);
    	  // At column or text level (mask below 4) the name is taken as the column. At table or
    	  // row level, a name that differs from the table name is also recorded as a column name.
    	  if (newRef.type < ROW_LEVEL) { // 列级或文本级
    		  newRef.columnName = colName;
    	  } else if (colName != null && !colName.equals(collection.getTableName())) {
    		  newRef.columnName = colName;
    		  // 列: 关系型表的字段名.
    	  }
      }
    }

    if (test instanceof NodeKindTest) {
      NodeKindTest kindTest = (NodeKindTest) test;
      errorMessage = newRef.checkEmptyKindTest(axis, kindTest);
      // A text() step at pure text level keeps the column name of the step it came from.
      if (errorMessage == null && newRef.type == TEXT_LEVEL) {
        newRef.columnName = this.columnName;
      }
    }

    // When the adapter's staticCheckEmptySequence is off, the reason is dropped and newRef is
    // still returned.
    if (errorMessage != null && adapter.staticCheckEmptySequence) {
      throw new XDBStaticException(
          "XPST0005",
          "This path step test always generates an empty sequence. Reason:"
              + errorMessage, axis);
    }
    
    return newRef;
  }

  private boolean refersToSingleLevel() {
    if (type == TEXT_LEVEL || type == COLUMN_LEVEL || type == ROW_LEVEL
        || type == TABLE_LEVEL) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Logs the names of the levels set in the mask, plus the column name; mask 0 is shown as
   * EMPTY_SEQUENCE.
   */
  public void display(String ctx) {
    String typeStr = "";
    if (type == 0) {
      typeStr += " EMPTY_SEQUENCE";
    }
    if ((type & TABLE_LEVEL) > 0) {
      typeStr += " TABLE_LEVEL";
    }
    if ((type & ROW_LEVEL) > 0) {
      typeStr += " ROW_LEVEL";
    }
    if ((type & COLUMN_LEVEL) > 0) {
      typeStr += " COLUMN_LEVEL";
    }
    if ((type & TEXT_LEVEL) > 0) {
      typeStr += " COL_TEXT_LEVEL";
    }
    Util.log(this, ctx + " XDBObjectSetReference [" + typeStr + "] ("
        + "columnName:" + columnName + ")");
  }

  public String getColumnName() {
    return columnName;
  }

  public int getType() {
    return type;
  }

  /**
   * Returns the depth of the highest set bit: 0 table, 1 row, 2 column, 3 text. Mask 3
   * (COLUMN|TEXT) gives 2, while 0 or 16 gives 99.
   */
  public int getHighestLevel() {
    if ((type & TABLE_LEVEL) > 0) {
      return 0;
    }
    if ((type & ROW_LEVEL) > 0) {
      return 1;
    }
    if ((type & COLUMN_LEVEL) > 0) {
      return 2;
    }
    if ((type & TEXT_LEVEL) > 0) {
      return 3;
    }
    return 99;
  }
}
