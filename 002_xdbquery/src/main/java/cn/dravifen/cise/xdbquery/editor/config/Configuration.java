package cn.dravifen.cise.xdbquery.editor.config;

import cn.dravifen.cise.xdbquery.editor.gui.ExceptionDisplay;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasource;
import cn.dravifen.cise.xdbquery.editor.models.JDBCDatasources;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The editor's settings file: the datasources and the last query folder. Its path is the system
 * property xdbquery.config, else .xdbquery.xml in the user's home folder. Example:
 * <configuration queryFilePath="/home/me/queries"><datasource name="DB" driverClass="org.h2.Driver"
 * driverURL="jdbc:h2:~/db" defaultUser="sa" defaultPassword="" defaultJDBCConnection="true"/></configuration>
 * A missing file gives no datasources.
 */
public class Configuration {

	public File lastSelectedFile;

	private File configFile;

	private ArrayList datasourceList = new ArrayList();

	public Configuration() {
		String path = System.getProperty("xdbquery.config");
		if (path == null)
			path = System.getProperty("user.home") + File.separator + ".xdbquery.xml";
		configFile = new File(path);
	}

	/**
	 * Adds the stored datasources to the given list and reads the last query folder.
	 */
	public void getDatasources(JDBCDatasources datasources) throws SQLException {
		datasourceList = datasources.datasourceList;
		if (!configFile.exists())
			return;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			Element root = document.getDocumentElement();
			String folder = root.getAttribute("queryFilePath");
			if (folder.length() > 0)
				lastSelectedFile = new File(folder);
			NodeList nodes = root.getElementsByTagName("datasource");
			for (int i = 0; i < nodes.getLength(); i++)
				datasourceList.add(new JDBCDatasource((Element) nodes.item(i)));
		} catch (Exception e) {
			throw new SQLException("Cannot read the settings file " + configFile + ": " + e.getMessage(), e);
		}
	}

	public void setDatasources(ArrayList datasourceList) {
		this.datasourceList = datasourceList;
		save();
	}

	public void setQueryFilePath(File folder) {
		lastSelectedFile = folder;
		save();
	}

	/**
	 * Written with the JDK's own transformer: Saxon, when it is the registered one, takes no DOMSource.
	 */
	private void save() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("configuration");
			if (lastSelectedFile != null)
				root.setAttribute("queryFilePath", lastSelectedFile.getPath());
			document.appendChild(root);
			for (int i = 0; i < datasourceList.size(); i++)
				root.appendChild(((JDBCDatasource) datasourceList.get(i)).makeNode(document));
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(configFile));
		} catch (Exception e) {
			ExceptionDisplay.showException(e);
		}
	}
}
