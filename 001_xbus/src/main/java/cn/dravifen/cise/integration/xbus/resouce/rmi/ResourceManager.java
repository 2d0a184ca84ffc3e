/*
 * Keeps a registry of resource managers keyed by resource type string, filled at class load with
 * one database, one web service and one file-system manager. Callers fetch a manager with
 * getInstance and then call its metadata methods. resourcesList is inherited by every subclass and
 * uses getType to choose which cached connection profiles to list.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.cc.cache.CPCache;
import com.actionsoft.cc.connector.db.DBProfile;
import com.actionsoft.cc.connector.vfs.VFSProfile;
import com.actionsoft.cc.connector.ws.WSProfile;
import com.actionsoft.cc.model.CPModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public abstract class ResourceManager {

	private static Map RES = new HashMap();
	
	static{
		RES.put(DBProfile.getInstance().getType(), new DBResourceManager());
		RES.put(WSProfile.getInstance().getType(), new WSResourceManager());
		RES.put(VFSProfile.getInstance().getType(), new VFSResourceManager());
	}
	
	/**
	 * Returns the single shared instance for a type, or null for an unregistered type.
	 */
	public static ResourceManager getInstance(String type){
		return (ResourceManager)RES.get(type);
	}
	
	/**
	 * 查询所有的资源类型
	 * @return 资源类型的json格式字符串
	 */
	public static String resourcesTypes(){
		return JSONArray.fromObject(RES.keySet()).toString();
	}
	
	/**
	 * 获取资源类型
	 */
	public abstract String getType();
	
	/**
	 * 获取对应资源的元数据(对于db返回资源下的树形结构, 对于ws返回操作列表,对于文件返回文件下的树型结构)
	 */
	public abstract String resourcesMeta(String rsuuid, String type, String uri) throws Exception;
	
	public abstract String getFileSchemaAsString(String rsuuid, String rspath) throws Exception;
	
	public abstract String schemaMeta(String uuid, String jarName, String className, String function, String paramJson) throws Exception;

	/**
	 * 转换encoding编码成CSV
	 * @param wid 资源的id
	 */
	public abstract String getCSVStream(String wid, String filepath,
			String encoding) throws Exception;
	
	/**
	 * 获取资源列表
	 */
	public String resourcesList(){
		// The cache table is read by Integer keys 0 to size-1. Each entry adds a map of uuid and
		// name, giving for example [{"uuid":"a1","name":"Sales"}].
		Hashtable models = CPCache.getListByType(getType());
		List list = new ArrayList();
		for(int i=0;i<models.size();i++){
			CPModel m = (CPModel)models.get(new Integer(i));
			Map map = new HashMap();
			map.put("uuid", m._uuid);
			map.put("name", m._name);
			list.add(map);
		}
		return JSONArray.fromObject(list).toString();
	}
	
	
}
