package cn.dravifen.cise.xdbquery.sql;

/**
 * A table column as the database metadata reports it: its name (its java.sql.Types code is not kept).
 */
public class Column {
	public String name;

	public Column(String name, int type) {
		this.name = name;
	}
}
