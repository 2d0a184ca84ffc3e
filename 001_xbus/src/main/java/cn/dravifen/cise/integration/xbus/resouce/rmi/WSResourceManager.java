/*
 * Serves web-service resources to the RMI layer. resourcesMeta binds a service by uuid and does
 * one of two things: it describes the service as a JSON array of service name, operation and
 * dynamic parameter names, or it invokes the service and returns an XSD of the response. On the
 * invoke path the SOAP envelope is serialized and passed through ProcessData, and the body's first
 * child is classified with getType(Node). getResultSchema then strips namespace declarations and
 * prefixes by string replacement, writes the XML to a temp file and converts it with Xml2Xsd. The
 * static string checks feed that classification, and the schema, file and CSV operations return
 * null for this resource type.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import cn.dravifen.cise.integration.xbus.datasource.service.ProcessData;

import com.actionsoft.cc.Adapter;
import com.actionsoft.cc.connector.ws.ServiceConfig;
import com.actionsoft.cc.connector.ws.WSProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.jdom.Element;
import org.jdom.Namespace;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;
import xdbc.trans.utils.Xml2Xsd;

/**
 * Web 服务资源管理：解析服务参数、调用服务并生成返回结果的 XSD
 */
public class WSResourceManager extends ResourceManager {

	@Override
	public String getType() {
		return WSProfile.getInstance().getType();
	}

	@Override
	public String resourcesMeta(String uuid, String name, String path) throws XMLException {
		Adapter.WS ws = null;
		SOAPMessage invokeResponse = null;
		List meta = new ArrayList();
		List paramList = new ArrayList();
		try {
			ws = Adapter.WS.binding(uuid);
			ServiceConfig serviceConfig = ws.getMetaDataObj();
			String operation = serviceConfig.getOperation().getName();
			String service = serviceConfig.getServiceName().getLocalPart();
			// name selects the action: exactly "parse" describes the service, any name starting
			// with "invoke" calls it, and anything else leaves meta empty so the method returns
			// "[]".
			if (name.equals("parse")) { // 获得服务相关的参数
				meta.add(service);
				meta.add(operation);
				Set set = ws.getDynamicParameters();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					paramList.add(it.next().toString());
				}
				meta.add(paramList);
			} else if (name.startsWith("invoke")) {
				// path holds a JSON array of "key,value" strings; a blank path invokes with no
				// arguments.
				if (!path.trim().equals("")) {
					String keyValue[] = new String[2];
					JSONArray paramArray = new JSONArray(path);
					Hashtable h = new Hashtable();
					for (int i = 0; i < paramArray.length(); i++) {
						String pair = paramArray.getString(i);  //获得键值对（比如：city,贵阳）
						// Splitting with limit 2 keeps commas inside the value, so "city,a,b"
						// gives key city and value "a,b", while "mode" with no comma gives value
						// ""; a repeated key keeps its last value in the Hashtable.
						String[] parts = pair.split(",", 2);
						if (parts.length < 2) {
							keyValue[0] = parts[0];
							keyValue[1] = "";
						} else {
							keyValue = parts;
						}
						h.put(keyValue[0], keyValue[1]);
					}
					invokeResponse = ws.invoke(h); // 返回结果，该结果为SOAPMessage类型
				} else {
					invokeResponse = ws.invoke();
				}

				// The body's first child is later used only to classify the payload, while the
				// payload string itself comes from the whole SOAP part.
				SOAPPart part = invokeResponse.getSOAPPart();
				SOAPBody body = invokeResponse.getSOAPBody();
				
				//formal response
				Node theNode = body.getChildNodes().item(0);
				
				String invokeResult = "";
				
				// 判断服务返回的类型（xml）
				String resultType = "xml";// 默认返回为xml类型
				// resultType is fixed to "xml", so this branch runs and serializes the SOAP part's
				// first child, the envelope, into invokeResult.
				if (resultType.equals("simple") || resultType.equals("xml")) { // part为simple类型
					Node node = part.getChildNodes().item(0);
					part.getChildNodes();
					invokeResult = XMLUtils.doc2Str(new DOMSource(node));

				} else { // part为part类型，查找服务返回的有价值的结果
					Node node = part;
					while (node.hasChildNodes()) { // 当节点有孩子节点时，有可能这个节点就是我自己想要的节点
						if (node.getFirstChild() != null) { // 当第一个孩子不为空时
							node = node.getFirstChild(); // 获得孩子节点
							invokeResult = node.getTextContent(); // 获得第一个孩子节点的文本信息
							break;
						}
					}
				}

				// 处理服务返回的结果
				ProcessData process = new ProcessData();
				// invokeResult is passed as both of the first two arguments, together with
				// operation, service and resultType.
				String finalResult = process.finalResult(invokeResult,
						invokeResult, operation, service, resultType);
				
				//①判断复杂类型（json,obj,xml）
				//②再判断该复杂类型是否包含子元素
				return getResultSchema(finalResult, getType(theNode),service,operation);
			}

		} catch (Exception e) {
			// Any failure, including parsing path as JSON or the service call itself, is rethrown
			// as XMLException with only the original message, so the cause's type and stack trace
			// are not kept.
			throw new XMLException(e.getMessage());
		}
		// Reached for "parse" and for unknown names; for a service Weather with operation getCity
		// and one dynamic parameter city this gives ["Weather","getCity",["city"]].
		return net.sf.json.JSONArray.fromObject(meta).toString();
	}
	
	/**
	 * <p>Discription:[判断复杂类型（json,xml,simple）]</p>
	 * @param node
	 * @return
	 */
	public String getType(Node node){
		// Each child overwrites type, so the last child decides: json if its text parses as a JSON
		// object, xml if it has child nodes, simple otherwise; a node with no children yields "".
		String type="";
		NodeList nodeList =node.getChildNodes();
		for(int i=0;i<nodeList.getLength();i++){
			Node item=nodeList.item(i);
			String string = item.getTextContent();
			if(getType(string).equals("Json")){
				type="json";
			}else{
				if(item.hasChildNodes()){
					type="xml";
				}else{
					type="simple";
				}
			}
		}
		return type;
	}

	
	/**
	 * <p>Discription:[判断字符串的类型（Number,Json,xml,String）]</p>
	 * @param string
	 * @return
	 */
	public static String getType(String string) {
		 // Order matters: numeric checks run first, then JSON, then XML, so "42" is Number and
		 // "{"a":1}" is Json; only the exact "Json" result maps to "json" in getType(Node).
		 if (isNumber(string)) return "Number";
		 else if (isJson(string)) return "Json";
		 else if (isXML(string)) return "xml";
		 else return "String" ;
	}
	
	/**
     * Returns true if the supplied string represents a number
     *
     * @param value
     * @return
     */
    public static boolean isNumber(String value) {
        // Values outside int range such as "3000000000" fail isInteger and, having no dot, also
        // fail isDouble, so they are not counted as numbers.
        return isInteger(value) || isDouble(value);
    }

    /**
     * Returns true if the supplied string represents a Integer
     *
     * @param value
     * @return
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException pe) {
            return false;
        }
    }

    /**
     * Returns true if the supplied string represents a Double
     *
     * @param value
     * @return
     */
    public static boolean isDouble(String value) {
        try {
            Double.parseDouble(value);
            // Only strings containing a dot count as doubles, so "2.5" passes but "1e5" and "7" do
            // not; plain integers are left to isInteger.
            if(!value.contains(".")) return false;
            
            return true;
        } catch (NumberFormatException pe) {
            return false;
        }
    }

    /**
     * Try with JSON
     *
     * @param value
     * @return
     */
    public static boolean isJson(String value) {
        try {
            // Only a JSON object qualifies; a top-level array such as "[1,2]" makes the JSONObject
            // constructor throw, which returns false.
            new JSONObject(value);
            return true;
        } catch (JSONException pe) {
            return false;
        }
    }

    public static boolean isXML(String value) {
        try {
            // Malformed text makes dom4j throw DocumentException, which turns into false.
            DocumentHelper.parseText(value);
            return true;
        } catch (DocumentException pe) {
            return false;
        }
    }
    
    /**
     * Walks every element below element depth-first and, for each one, deletes its own and its
     * additional namespace declarations from serviceResult by plain text replacement, also
     * removing "prefix:" wherever it appears, even inside text values. Only the string changes,
     * not the element tree, so the caller must reparse the result.
     */
    private  String removeNamespaces(String serviceResult,Element element){
    	String namespace="";
    	List chi= element.getContent();
    	for(int i=0;i<chi.size();i++){
    		if(chi.get(i) instanceof Element){
    			Element ele=(Element)chi.get(i);
    			String namespaceURI=ele.getNamespaceURI();
    			String namespacePrefix= ele.getNamespacePrefix();
    			
    			// Elements with an empty namespace URI leave the string untouched.
    			if(!namespaceURI.equals("")){
    				if(!namespacePrefix.equals("")){ //xmlns:r="xxx" r:
    					namespace="xmlns:"+namespacePrefix+"=\""+namespaceURI+"\"";
        				serviceResult=serviceResult.replace(namespace, "");
        				serviceResult=serviceResult.replace(namespacePrefix+":", "");
    				}
    				else{//xmlns=""
    					namespace="xmlns=\""+namespaceURI+"\"";
    					serviceResult=serviceResult.replace(namespace, "");
    				}
    			}
    			
    			List<Namespace> namespaces= ele.getAdditionalNamespaces();
    			for(Namespace ns:namespaces){
    				String uri=ns.getURI();
    				String pre=ns.getPrefix();
    				
    				if(!uri.equals("")){
    					if(!pre.equals("")){//xmlns:x=""
    						String newns="xmlns:"+pre+"=\""+uri+"\"";
    						serviceResult=serviceResult.replace(newns, "");
    	    				serviceResult=serviceResult.replace(pre+":", "");
    					}
    					else { //xmlns=""
							String newns="xmlns=\""+uri+"\"";
							serviceResult=serviceResult.replace(newns, "");
						}
    				}
    			}
    			
    			serviceResult=removeNamespaces(serviceResult,ele);
    		}
    	}
    	return serviceResult;
    }
	
	
	/**
	 * <p>Discription:[获取出参结构（XSD）]</p>
	 * @param serviceResult
	 * @param type  简单类型：文本 ；复杂类型：json,xml
	 * @return
	 * @throws Exception 
	 */
	public String getResultSchema(String serviceResult,String type,String service,String operation) throws Exception{
		String xsdDocStr="";
		
		String namespaceURI="";
		String namespacePrefix="";
		String namespace="";
		
		// For a JSON payload the whole body content is replaced by an empty skeleton: with service
		// Weather and operation getCity it becomes
		// <Weather><getCityResponse></getCityResponse></Weather>. The offset 11 is the length of
		// "<soap:Body>", and a body without that exact prefix throws
		// StringIndexOutOfBoundsException.
		if(type.equals("json")){
			String xml="<"+service +">"+"<"+operation +"Response>"+"</"+operation +"Response>"+"</"+service +">";
			serviceResult=serviceResult.replace(serviceResult.substring(serviceResult.indexOf("<soap:Body>")+11, serviceResult.indexOf("</soap:Body>")), xml);
		}else if (type.equals("number")) {
			
		}else if (type.equals("string")) {
			
		}
		
		// The root's namespace is stripped first, then its extra declarations, then
		// removeNamespaces recurses into the descendants, all reading the original parse of
		// serviceResult.
		Element tempResultEle = XMLUtils.string2Element(serviceResult);
		namespaceURI=tempResultEle.getNamespaceURI();
		namespacePrefix= tempResultEle.getNamespacePrefix();
		 
		if(!namespaceURI.equals("")){
			if(!namespacePrefix.equals("")){ //xmlns:r="xxx" r:
				namespace="xmlns:"+namespacePrefix+"=\""+namespaceURI+"\"";
				serviceResult=serviceResult.replace(namespace, "");
				serviceResult=serviceResult.replace(namespacePrefix+":", "");
			}
			else{//xmlns=""
				namespace="xmlns=\""+namespaceURI+"\"";
				serviceResult=serviceResult.replace(namespace, "");
			}
		}
		
		List<Namespace> namespaces= tempResultEle.getAdditionalNamespaces();
		for(Namespace ns:namespaces){
			String uri=ns.getURI();
			String pre=ns.getPrefix();
			
			if(!uri.equals("")){
				if(!pre.equals("")){//xmlns:x=""
					String newns="xmlns:"+pre+"=\""+uri+"\"";
					serviceResult=serviceResult.replace(newns, "");
    				serviceResult=serviceResult.replace(pre+":", "");
				}
				else { //xmlns=""
					String newns="xmlns=\""+uri+"\"";
					serviceResult=serviceResult.replace(newns, "");
				}
			}
		}
		serviceResult=removeNamespaces(serviceResult,tempResultEle);
		
		// The stripped text is reparsed so the tree saved to disk matches the cleaned string.
		Element serviceResultEle=XMLUtils.string2Element(serviceResult);
		// Xml2Xsd reads from a URL, so the XML goes through a temp file: the file is deleted and
		// recreated empty before saving, and the finally block removes it even if conversion
		// throws.
		File tempServiceResult = File.createTempFile("service", ".xml");
		String tempResultPath = tempServiceResult.getPath();
		if (tempServiceResult.exists()) {
			tempServiceResult.delete();
		}
		tempServiceResult.createNewFile();
		try {
			String finalResult = XMLUtils.element2String(serviceResultEle);
			Element rootElement=XMLUtils.string2Element(finalResult);
			XMLUtils.save(rootElement, tempResultPath);		
			String fileurl = "file:///" + tempResultPath;
			xsdDocStr = Xml2Xsd.xmltoxsd(fileurl);
		} finally {
			if (tempServiceResult.exists()) {
				tempServiceResult.delete();
			}
		}
		return xsdDocStr;
	
	}

	@Override
	public String schemaMeta(String uuid,String jarName,String className,String function,String paramJson)throws Exception {
		// The WS resource type offers no schema, file or CSV data, and these three overrides
		// return null.
		return null;
	}

	@Override
	public String getFileSchemaAsString(String uuid, String path) {
		return null;
	}

	@Override
	public String getCSVStream(String uuid, String name, String encoding) {
		return null;
	}

}
