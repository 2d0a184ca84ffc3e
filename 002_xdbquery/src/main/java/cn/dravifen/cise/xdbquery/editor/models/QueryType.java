/*
 * Registry of the two query kinds, XQuery under extension "xq" and SQL under "sql". It maps a file
 * or an extension string to its QueryType, and getTypes returns the shared list itself.
 */
package cn.dravifen.cise.xdbquery.editor.models;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class QueryType {
	public String typeName, fileExt;
	private static ArrayList queryTypes = new ArrayList();

	static {
		queryTypes.add(new QueryType("xq", "XQuery"));
		queryTypes.add(new QueryType("sql", "SQL"));
	}

	public QueryType(String fileExt, String typeName) {
		this.typeName = typeName;
		this.fileExt = fileExt;
	}

	public static ArrayList getTypes() {
		return queryTypes;
	}

	/**
	 * The extension is everything after the first dot, so "q.xq" gives "xq" but "a.b.xq" gives
	 * "b.xq" and no match. A name with no dot also returns null.
	 */
	public static QueryType getQueryType(File file) {
		String fileName = file.getName();
		String ext = null;
		int dotIndex = fileName.indexOf('.');
		if (dotIndex >= 0) {
			ext = fileName.substring(dotIndex + 1, fileName.length());
		}
		for (Iterator it = queryTypes.iterator(); it.hasNext();) {
			QueryType qt = (QueryType) it.next();
			if (qt.fileExt.equals(ext))
				return qt;
		}
		return null;
	}

	/**
	 * The match is exact and case-sensitive, so "XQ" returns null.
	 */
	public static QueryType getQueryType(String ext) {
		for (Iterator it = queryTypes.iterator(); it.hasNext();) {
			QueryType qt = (QueryType) it.next();
			if (qt.fileExt.equals(ext))
				return qt;
		}
		return null;
	}
}
