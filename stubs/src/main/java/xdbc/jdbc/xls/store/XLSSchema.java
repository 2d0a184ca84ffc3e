// Stand-in for the xdbc library's XLS store: holds the workbook the XLS JDBC driver (xdbc.jdbc.xls.XLSDriver) answers about.
package xdbc.jdbc.xls.store;

import java.io.IOException;
import java.io.InputStream;

import jxl.Workbook;
import jxl.read.biff.BiffException;

public class XLSSchema {
	private static Workbook workbook;

	/** reads the workbook (jxl) that the next connections of the driver describe */
	public static synchronized void setInputStream(InputStream in) throws BiffException, IOException {
		workbook = Workbook.getWorkbook(in);
	}

	public static synchronized Workbook getWorkbook() {
		return workbook;
	}
}
