/*
 * Runs a transformation project for remote callers. Each call clears the shared static namespace
 * and schema-location lists in XMLUtils, builds an OperationEngineXBUS from xmt and returns what
 * doOperation produces for the numeric limit.
 */
package cn.dravifen.cise.integration.xbus.server.rmi;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import xdbc.trans.engine.OperationEngineXBUS;
import xdbc.trans.utils.XMLUtils;

/**
 * <p>Discription:[RMI的远程调用方法]</p>
 */
public class ServerRMI {
	
	static ThreadPoolExecutor threadPool = null;
	
	public String executeProject(String xmt, String limit) throws Exception {
		String result = "没有产生正确的结果..";
		OperationEngineXBUS operationEngineXBUS = null;
		
		// Clearing first keeps namespace and schema entries gathered by an earlier run out of this
		// one.
		XMLUtils.getNamespaceList().clear();
		XMLUtils.getSchemaLocationList().clear();	
		
		operationEngineXBUS = new OperationEngineXBUS(xmt);
		// limit must be a decimal integer string; anything else throws NumberFormatException to
		// the caller.
		result = operationEngineXBUS.doOperation(Integer.valueOf(limit));
		return result;
	}
	
	public String executeProject(String xmt, String limit,Map map) throws Exception {
		String result = "没有产生正确的结果..";
		StringBuffer sb = new StringBuffer();
		OperationEngineXBUS operationEngineXBUS = null;
		
		XMLUtils.getNamespaceList().clear();
		XMLUtils.getSchemaLocationList().clear();	
		
		operationEngineXBUS = new OperationEngineXBUS(xmt);
		// The variables are set before doOperation so the run can use the map's values.
		operationEngineXBUS.setVariables(map);
		result=operationEngineXBUS.doOperation(Integer.valueOf(limit));
		sb.append(result);
		return sb.toString();
	}
}
