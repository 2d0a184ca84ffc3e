package cn.dravifen.cise.xdbquery.sql;

/**
 * One SQL condition built from a query, such as "(AGE > @param000)", kept on a collection's
 * condition stack until the WHERE clause is made.
 */
public class WhereCondition {
	public String whereStr;

	public WhereCondition(String whereStr) {
		this.whereStr = whereStr;
	}
}
