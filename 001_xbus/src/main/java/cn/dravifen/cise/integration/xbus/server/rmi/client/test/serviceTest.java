/*
 * Reads an xmt file both as text and as a JDOM document. It builds a list of name/value parameter
 * maps from the file's variables and from one web service's params. It then sends the text and
 * that list, as a JSON array, to executeProject on a remote ServerRMI object. The printed JSON
 * shows what is sent.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * 执行xmt文件测试
 *     +
 *     添加变量及webService调用的参数，并以json形式传给接口
 *
 */
public class serviceTest {

	private HashMap finalMap = new HashMap();
	private static String xmtPath = "E:\\filter.xmt";

    public static void main(String[] args) {

		  Remote_Stub api = null;
		  String url="//localhost:1198/ServerRMI";
			  StringBuffer str=new StringBuffer();
			  BufferedReader in=null;
			  String line=null;
			  File inputFile=null;
			  List varList = null;
				List paramsList = new ArrayList();
				SAXBuilder sax = new SAXBuilder();
				// do not resolve external entities
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		  inputFile=new File(xmtPath);
		  List wsPath=null;
				try {
					in=new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"utf-8"));
		  // readLine strips line ends, so the text sent is the file's lines joined without
		  // separators.
		  str = new StringBuffer((int) inputFile.length());
		  while((line=in.readLine())!=null){
			  str.append(line);
		  }
		  in.close();
			// The file is parsed a second time here, apart from the text read above.
			Document doc = sax.build(new File(xmtPath));
  			Element root = doc.getRootElement();
		  //----根据xpath，判断是否有参数，如果有则放入map-------------------
			varList = XPath.selectNodes(root, ".//variables/variable");

			if (varList.size() > 0) {
				for (int i = 0; i < varList.size(); i++) {
					Element variableElement = (Element) varList.get(i);
					List attr = variableElement.getAttributes();
					// Only each variable's first attribute is used, and the attribute's name
					// becomes the entry's name. An element with no attributes throws
					// IndexOutOfBoundsException into the catch.
					Attribute variableName = (Attribute) attr.get(0);
					Map map = new HashMap();
					String key=variableName.getName();
					String value = variableName.getValue();
					map.put("name", key);
					// Every variable entry gets the value "3".
					map.put("value","3");
					paramsList.add(map);
				}
			}
		//----------------------------------------------
			//webservice xpath, get params inputs
			wsPath = XPath.selectNodes(root, "./operations/webService");
			if (wsPath.size() > 0) {
				for (int i = 0; i < wsPath.size(); i++) {
					//get current element
					Element wsEle = (Element) wsPath.get(i);
					//get node attribute value "name"
					String wsName = wsEle.getAttributeValue("name");
					// Only the webService named getChineseFonts contributes parameters. An element
					// without a name attribute throws NullPointerException here.
					if(wsName.equals("getChineseFonts")){
					//get current inner node "params"
					List paraList = wsEle.getChild("params").getChildren();
					for(int j=0;j<paraList.size();j++){
						 HashMap webParamsMap=new HashMap();
						Element paraElement = (Element) paraList.get(j);
						//get param attribute name
						String paraName =  paraElement.getAttributeValue("name");
							// The parameter name is prefixed with the service name, so a param
							// named city becomes getChineseFontscity.
							paraName = wsName+paraName;
						//get param attribute type
						String paramType =  paraElement.getAttributeValue("type");
							// Every web service parameter gets the value "4".
							String paraValue = "4";
							webParamsMap.put("name", paraName);
							webParamsMap.put("value",paraValue);
							paramsList.add(webParamsMap);
					}
					}
				}
			}
	//----------------------------------------------
		  api = (Remote_Stub)Remote.getItem(url);
		  System.out.println(JSONArray.fromObject(paramsList).toString());

		  // The JSON array is built again from the same list; each element carries a name and a
		  // value field.
		  Object result  = api.invoke("executeProject", new Object[]{str.toString(),JSONArray.fromObject(paramsList).toString()});
		 System.out.println(result.toString());

		 System.exit(0);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	   }

}
