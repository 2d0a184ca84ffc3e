package cn.dravifen.cise.xdbquery.sql;

/**
 * A table column as the database metadata reports it: its name and its java.sql.Types code.
 */
public class Column {
	public String name;
	public int type;

	public Column(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
