/*
 * Turns the file or folder behind a VFS connector binding into metadata, returned as JSON arrays
 * or XSD text. Each public method first binds the connector by uuid and then works from its
 * FileObject, which is either a folder whose direct children are looked up by base name or a
 * single file. resourcesMeta lists file names, spreadsheet sheets and columns, jar classes, or
 * public method signatures. schemaMeta runs a jar method through useJar and turns the XML it
 * returns into a schema, while getFileSchemaAsString loads or derives a schema for an XML file.
 * getCSVStream returns a file's raw lines.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.cc.CCException;
import com.actionsoft.cc.Connector;
import com.actionsoft.cc.connector.vfs.VFSProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.dom.DOMSource;

import jxl.read.biff.BiffException;

import net.sf.json.JSONArray;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xdbc.jdbc.xls.store.XLSSchema;
import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;
import xdbc.trans.utils.Xml2Xsd;

public class VFSResourceManager extends ResourceManager
{
	@Override
	public String getType()
	{
		// The type is taken from the VFSProfile singleton, so this manager reports the same type
		// string as the VFS connector profile.
		return VFSProfile.getInstance().getType();
	}

	/**
	 * Picks its result from catalog and table: an empty catalog gives the matching file names; an
	 * xls catalog gives sheet names, or "column,type" entries when table names a sheet; a jar
	 * catalog gives class names, or the public method signatures of the class named by table.
	 * table is dereferenced on several paths, so it must not be null.
	 */
	@Override
	public String resourcesMeta(String uuid, String table, String catalog)
			throws XMLException
	{
		Connector.VFS vfs = null;
		ArrayList<String> arraylist = new ArrayList<String>();
		ArrayList<String> columnlist = new ArrayList<String>();
		ArrayList<String> tablelist = new ArrayList<String>();
		ArrayList<String> classlist = new ArrayList<String>();
		ArrayList<String> functionlist= new ArrayList<String>();
		ArrayList<String> requiredStructs = new ArrayList<String>();
		InputStream inputStream = null;
		ResultSet tableSet = null;ResultSet columnSet = null;
		Connection conn = null;
	
		try
		{
			vfs = Connector.VFS.binding(uuid);
		} catch (CCException e)
		{
			throw new XMLException(e);
		}
		FileObject fo = vfs.getFileObject();
		try
		{
			if (fo.getType()==FileType.FOLDER)
			{
				FileObject[] children=fo.getChildren();
				for(int i=0;i<children.length;i++)
				{
					FileObject fileChildren=children[i];
					if(fileChildren.getType()==FileType.FILE)
					{
						String fileName=fileChildren.getName().getBaseName();
						if(catalog==null||catalog.trim().equals(""))
						{
							// Matching is by suffix alone, without the dot, so only files ending
							// in these four letter groups are listed.
							if(fileName.endsWith("xml") ||fileName.endsWith("csv")||fileName.endsWith("xls") ||fileName.endsWith("jar") )
								arraylist.add(fileName);
						}else
						{
							if(fileName.equals(catalog))
							{
								// The stream stays open for the JDBC step below and is closed in
								// the finally block.
								if(catalog.endsWith("xls"))//catalog为xls文件名称，返回其中的表的名称列表（表）
									inputStream=fileChildren.getContent().getInputStream();
								else if(catalog.endsWith("jar")&&table.equals(""))//catalog为jar文件名称,table为空,返回所包含的类名称列表（类）
								{
									// In the folder case the jar path is the folder's URL path
									// joined with the catalog name by "/".
									classlist=getClassFromJar(fo.getURL().getPath()+"/"+catalog);
									return JSONArray.fromObject(classlist).toString();
								}
								// Stops at the first child with this name; a jar catalog with a
								// non-empty table reads nothing here and is handled further down.
								break;
							}
						}
					}
				}
			}else 
			if (fo.getType()==FileType.IMAGINARY || fo.getType()==FileType.FILE)
			{
				String fileName=fo.getName().getBaseName();
				if(catalog==null||catalog.trim().equals(""))
				{
					arraylist.add(fileName);
				}else
				{
					if(fileName.equals(catalog))
					{
						if(catalog.endsWith("xls"))
						{
							inputStream=fo.getContent().getInputStream();
						}
						else if(catalog.endsWith("jar")&&table.equals(""))
						{
							classlist=getClassFromJar(fo.getURL().getPath());
							return JSONArray.fromObject(classlist).toString();
						}
					}
				}
			}
			// inputStream is set only when catalog names an xls file that was found, so every
			// other case skips the JDBC step.
			if(inputStream!=null)
			{
				try
				{
					//加载XLS的JDBC驱动
					Class.forName("xdbc.jdbc.xls.XLSDriver");
				} catch (ClassNotFoundException e)
				{
					throw new XMLException(e);
				}
				String url = "jdbc:xdbc:xls:";
				Properties props = new Properties();
				props.put("catalogname",catalog);
				try
				{
					// The workbook stream goes to the static XLSSchema setter before getConnection
					// is called, and the code keeps that order.
					XLSSchema.setInputStream(inputStream);
				} catch (BiffException e)
				{
					throw new XMLException(e);
				} catch (IOException e)
				{
					throw new XMLException(e);
				}
				try
				{
					conn = DriverManager.getConnection(url, props);
					// Column 3 of the standard getTables result is TABLE_NAME, so tablelist holds
					// one name per sheet.
					tableSet=conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[]{"TABLE", "VIEW"});
					while(tableSet.next())
					{
						String tempTable=tableSet.getString(3);
						tablelist.add(tempTable);
					}
					if(!table.trim().equals(""))//table为空则返回（表就是Sheet）表名称列表，否则返回该表的列名称和数据类型
					{
						// If the sheet is not found, arraylist stays empty and the result is "[]".
						if(tablelist.contains(table))
						{
							columnSet=conn.getMetaData().getColumns(catalog, null, table, "%");
							while(columnSet.next())
							{
								// Columns 4 and 6 of getColumns are COLUMN_NAME and TYPE_NAME, so
								// an entry looks like "NAME,VARCHAR".
								String columnname=columnSet.getString(4);
								String typename=columnSet.getString(6);
								columnlist.add(columnname+","+typename);
							}	
							arraylist=columnlist;
						}
					}else
					{
						arraylist=tablelist;
					}
				
				} catch (SQLException e)
				{
					throw new XMLException(e);
				}
			}
			// For a folder binding the jar path joins the folder path and catalog; for a file
			// binding the bound file itself is used.
			if(!table.equals("")&&catalog.endsWith("jar"))
			{
				checkBaseName(catalog);
				functionlist=getFunctionFromClass(fo.getType()==FileType.FOLDER?fo.getURL().getPath()+"/"+catalog:fo.getURL().getPath(),table);
				return JSONArray.fromObject(functionlist).toString();
			}else
			{
				return JSONArray.fromObject(arraylist).toString();
			}	
		}catch(FileSystemException e)
		{
			throw new XMLException(e);
		} catch (IOException e)
		{
			throw new XMLException(e);			
		}finally
		{
			// Closing runs in this order: stream, then result sets, then connection. A failure
			// while closing is rethrown as XMLException and replaces any exception already in
			// flight.
			try
			{
				if (inputStream != null) {
					inputStream.close();	
				}	
			} catch (IOException e)
			{
				throw new XMLException(e);
			}
			try
			{
				if (tableSet != null) {
					tableSet.close();
				}
				if (columnSet != null) {
					columnSet.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e)
			{
				throw new XMLException(e);
			}
		}
	}
	
	/*
	 * 调用JAR包中的函数，并根据其返回的XML生成模式
	 */
	@Override
	public String schemaMeta(String uuid, String jarName, String className, String function, String paramJson) throws Exception
	{
		// Builds the jar path under the bound folder and takes the bare method name from the
		// signature. It invokes that method through useJar and writes the returned XML to a temp
		// file, which Xml2Xsd reads to produce the schema text. That text is then trimmed before
		// it is returned.
		Connector.VFS vfs = null;
		// These two fragments are cut out of the generated schema further down.
		String importStr="<xs:import namespace=\"http://www.w3.org/2001/XMLSchema-instance\" schemaLocation=\"\"/>";
		String topStr="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		try
		{
			vfs = Connector.VFS.binding(uuid);
		} catch (CCException e)
		{
			throw new XMLException(e);
		}
		
		FileObject fo =vfs.getFileObject();
		String path="";
		try {
			path=fo.getURL().getPath();
		} catch (FileSystemException e1) {
			throw new XMLException(e1);
		}
		
		String temppath=null;
		checkBaseName(jarName);
		// Joining with "/" assumes the binding's file object is a folder.
		String jarPath=path+"/"+jarName;//此处为全路径
		
		// function is a Method.toString signature like "public java.lang.String
		// a.b.C.run(java.lang.String)": the text before "(" ends in "a.b.C.run", and the text
		// after its last dot is "run". A signature with no "(" makes substring throw.
		int index=function.indexOf("(");//从方法签名字符串中取出方法名称
		String newfunction  = function.substring(0,index);
		int dotIndex=newfunction.lastIndexOf(".");
		String methodName=newfunction.substring(dotIndex+1);
		
		// The invoked method's result is cast to a DOM Document, and only its first child node is
		// serialized.
		Document result=(Document)useJar(jarPath,className,methodName,paramJson);	
		Node node=result.getChildNodes().item(0);
		String invokeResult=XMLUtils.doc2Str(new DOMSource(node));	

		// The temp file is deleted and recreated empty. The XML then makes a round trip through
		// jdom Elements and is saved to it.
		File tempResult = File.createTempFile("tempXMLFile", ".xml");
		temppath=tempResult.getPath();
		if (tempResult.exists()) {
			tempResult.delete();
		}
		tempResult.createNewFile();
		Element tempResultEle = XMLUtils.string2Element(invokeResult);
		String finalResult = XMLUtils.element2String(tempResultEle);
		Element rootElement = XMLUtils.string2Element(finalResult);
		
		XMLUtils.save(rootElement, temppath);			
		String resultSchema="";
		try {
			resultSchema = Xml2Xsd.xmltoxsd("file:\\"+temppath);
			if (tempResult.exists()) {
				tempResult.delete();
			}
			if(null!=resultSchema)
			{
				// Cuts from one character before the last XML declaration, but only when that
				// declaration is not at the very start; text ending "...</xs:schema>\n<?xml..."
				// keeps everything before the newline.
				if(resultSchema.lastIndexOf(topStr)>0)
					resultSchema=resultSchema.substring(0, resultSchema.lastIndexOf(topStr)-1);
			}
			
			if(null!=resultSchema&&resultSchema.contains(importStr))
			{
				// Removes the last occurrence of the import element together with the one
				// character after it.
				resultSchema=resultSchema.substring(0,resultSchema.lastIndexOf(importStr))
						+resultSchema.substring(resultSchema.lastIndexOf(importStr)+importStr.length()+1,resultSchema.length());
			}
			return resultSchema;
		} catch (Exception e) {
			throw new XMLException("XML提取模式失败："+e);
		} finally {
			// The temp file is deleted here whether schema generation succeeded or not.
			tempResult.delete();
		}
	}

	
	/*
	 * 文件名必须是目录下的直接文件名，不能包含路径
	 */
	private static void checkBaseName(String name) throws XMLException
	{
		// Rejects null, any name containing "/" or "\", and "." or "..", so only a name directly
		// inside the bound folder gets through.
		if (name == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.equals(".") || name.equals(".."))
		{
			throw new XMLException("无效的文件名：" + name);
		}
	}

	/*
	 * 解析Json中的参数，通过反射调用外部JAR包中类的方法
	 */
	public static Object useJar(String jarPath,String className,String methodName,String paramJson) throws Exception
	{	
		// Each array item is "name::type::value": the class named by the second part is the
		// parameter type and the third part is the value. For example "id::java.lang.String::42"
		// gives String and "42". An item with fewer than three parts throws.
		JSONArray paramJsonArray=JSONArray.fromString(paramJson);
		ArrayList<Object> paramValues = new ArrayList<Object>(); 
		ArrayList<Class> paramClasses = new ArrayList<Class>();
		int i=0;
		while(i< paramJsonArray.length())
		{
			String paramItem=(String)paramJsonArray.get(i);//每一个参数项目的字符串，以::分隔，第二段为参数类型，第三段为参数值
			String[] parts=paramItem.split("::");
			// Values are always passed as Strings, whatever type the second part names.
			paramValues.add(i, parts[2]);//将参数的值进行添加
			try 
			{
				paramClasses.add(i, Class.forName(parts[1]));//参数的类型
				i++;
			} catch (ClassNotFoundException e)
			{
				throw new Exception("参数类型对应的类没找到："+e);
			}
		}
		Object[] paramValue=paramValues.toArray();
		Class[] paramClass=new Class[paramClasses.size()];
		paramClasses.toArray(paramClass);
		// The parallel type and value arrays keep their order from the JSON, and they are handed
		// to JarLoad with the jar path and names.
		return new JarLoad().invokeMethodOfClassInExtJarFile(jarPath,className,methodName,paramClass,paramValue); 
	}
	
	@Override
	public String getCSVStream(String uuid, String name, String encoding)throws XMLException
	{
		// Finds the file by base name, either among the folder's direct children or as the bound
		// file itself. It reads the file line by line in the given encoding, with no splitting
		// into fields. When the name is not found the result is "[]".
		Connector.VFS vfs = null;
		InputStream inputStream = null;
		ArrayList allRawData = new ArrayList();
		String line = null;
		try {
			vfs = Connector.VFS.binding(uuid);
			FileObject fo = vfs.getFileObject();
			if (fo.getType()==FileType.FOLDER)
			{
				FileObject[] children=fo.getChildren();
				for(int i=0;i<children.length;i++)
				{
					FileObject fileChildren=children[i];
					if(fileChildren.getType()==FileType.FILE)
					{
						String fileName=fileChildren.getName().getBaseName();
						if(fileName.equals(name))
						{
							inputStream=fileChildren.getContent().getInputStream();
							break;
						}
					}
				}
			}else 
			if (fo.getType()==FileType.IMAGINARY || fo.getType()==FileType.FILE)
			{
				if(fo.getName().getBaseName().equals(name))
				{
					inputStream=fo.getContent().getInputStream();
				}
			}
			if(inputStream!=null)
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(
							inputStream, encoding));
					while ((line = in.readLine()) != null) {
						allRawData.add(line);
					}
					// The reader is closed first, and the finally block then closes the underlying
					// stream as well.
					in.close();
				} finally
				{
					inputStream.close();
				}
			}
		} catch (Exception e) {
			throw new XMLException(e);
		} 
		return JSONArray.fromObject(allRawData).toString();
	}
	
	@Override
	public String getFileSchemaAsString(String uuid, String path)throws XMLException
	{
		// For a file binding, path is ignored and the schema is generated from the bound file. For
		// a folder binding, path is an XML file name; a sibling .xsd with the same base is loaded
		// if it exists, so "order.xml" looks for "/order.xsd", and otherwise the schema is
		// generated. A path without ".xml" makes substring throw, and the error is wrapped.
		Connector.VFS vfs = null;
		String xsdStr=null;
		String importStr="<xs:import namespace=\"http://www.w3.org/2001/XMLSchema-instance\" schemaLocation=\"\"/>";
		String topStr="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		try
		{
			vfs = Connector.VFS.binding(uuid);
			FileObject fo=vfs.getFileObject();
			if(fo.getType()==FileType.FILE)
			{
				String urlStr="file:\\"+fo.getURL().getPath();
				xsdStr=Xml2Xsd.xmltoxsd(urlStr);
			}else
			{
				checkBaseName(path);
				int index=path.lastIndexOf(".xml");
				String urlStr=fo.getURL().getPath();
				String xsdUrl="/"+path.substring(0, index)+".xsd";
				xsdUrl=urlStr+xsdUrl;
				File xsdfile = new File(xsdUrl);
				if (xsdfile.exists())
				{
					org.jdom.Document  xsdDoc=XMLUtils.getDocumentFromXmlFile("file:\\"+xsdUrl);
					xsdStr=XMLUtils.doucument2String(xsdDoc);
				}
				else
				{
					String pathStr="file:\\"+urlStr+"/"+path;
					xsdStr=Xml2Xsd.xmltoxsd(pathStr);
				}
			}
			if(null!=xsdStr){
				// Same trimming as in schemaMeta: text from just before a trailing XML declaration
				// is dropped, and so is the last import element along with one character after it.
				if(xsdStr.lastIndexOf(topStr)>0)
					xsdStr=xsdStr.substring(0, xsdStr.lastIndexOf(topStr)-1);
			}
			
			if(null!=xsdStr&&xsdStr.contains(importStr))
			{
				xsdStr=xsdStr.substring(0,xsdStr.lastIndexOf(importStr))+xsdStr.substring(xsdStr.lastIndexOf(importStr)+importStr.length()+1,xsdStr.length());
			}
		}catch(Exception e)
		{
			throw new XMLException(e);
		} 
		return xsdStr;
	}
	
	/**
	 * Maps every ".class" entry to a dotted name, so "com/x/A.class" becomes "com.x.A" and nested
	 * classes keep their "$" form. The jar is closed in finally.
	 */
	public ArrayList<String> getClassFromJar(String jarfilepathname) throws IOException 
	{
		ArrayList<String> classNames=new ArrayList<String>();
		JarFile jarFile = null;
		try{
			jarFile = new JarFile(jarfilepathname);
			Enumeration<JarEntry> entry = jarFile.entries();
            JarEntry jarEntry;
            while(entry.hasMoreElements())
            {
                jarEntry=entry.nextElement();
                String jarEntryName=jarEntry.getName();
                
                boolean isClass=jarEntryName.endsWith(".class");
                if(isClass)
                {
                	int classnameIndex=jarEntryName.lastIndexOf(".class");
                	String classname=jarEntryName.substring(0, classnameIndex).replace("/", ".");
                	classNames.add(classname);
                }
            }
			return classNames;
		}catch(IOException e)
		{
			 throw new IOException(e);
		}finally
		{
			if (jarFile != null) {
				jarFile.close();
			}
		}
	}
	
	 /**
	  * Loads and initializes the named class through a loader whose parent is this class's loader.
	  * The loader is closed once the method array has been read. The result is Method.toString
	  * strings, the form that schemaMeta parses back into a method name.
	  */
	 public ArrayList<String> getFunctionFromClass(String jarName, String className) throws XMLException
	 {
		ArrayList<String> functionNames=new ArrayList<String>();
		URL jarUrl = null;
		try {
			jarUrl = new URL("file:"+jarName);
		} catch (MalformedURLException e) {
			 throw new XMLException(e);
		}
		URL[] jarUrls = {jarUrl } ;
		URLClassLoader classLoader = new URLClassLoader(jarUrls, getClass().getClassLoader());
		Class selectedClass = null;
		Method[] methods;
		try {
			selectedClass = Class.forName(className, true, classLoader);
			methods = selectedClass.getMethods();
		} catch (ClassNotFoundException e) {
			 throw new XMLException(e);
		} finally {
			try {
				classLoader.close();
			} catch (IOException e) {
				throw new XMLException(e);
			}
		}
		Method method;
	    // getMethods returns only public methods, inherited ones included, so this check keeps
	    // every entry.
	    for (int j = 0;j < methods.length; j++) //收集公共方法
	    {
	         method = methods[j];
	         int modifiers = method.getModifiers();
		     boolean isPublic=Modifier.isPublic(modifiers);
		     if(isPublic)
		    	 functionNames.add(method.toString());
	    }
		return functionNames;
	 }			
}
