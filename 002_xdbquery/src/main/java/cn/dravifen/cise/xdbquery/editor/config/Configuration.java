package cn.dravifen.cise.xdbquery.editor.config;

import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasources;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class Configuration {

	public File lastSelectedFile;

	public void getDatasources(JDBCDatasources datasources) throws SQLException {
	}

	public void setDatasources(ArrayList datasourceList) {
	}

	public void setQueryFilePath(File folder) {
		lastSelectedFile = folder;
	}
}
