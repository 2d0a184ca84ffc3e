package cn.dravifen.cise.xdbquery.editor.dialog;

import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;

import javax.swing.JDialog;

public class DatasourceDetailsDialog extends JDialog {

	public DatasourceDetailsDialog(ManageDatasources parent, JDBCDatasource existDS) {
		super(parent);
	}
}
