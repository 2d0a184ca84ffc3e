/*
 * Exposes resource operations to remote callers by resolving a ResourceManager for the given type
 * string and passing each call through to it unchanged. The static isLogin check hashes the
 * password with MD5. It compares the uid and digest against UserModel entries read from the
 * active-user table under keys 0 up to its size minus one. It returns true on the first entry
 * where both match and false otherwise.
 */
package cn.dravifen.cise.integration.xbus.resouce.rmi;

import com.actionsoft.awf.organization.cache.UserCache;
import com.actionsoft.awf.organization.model.UserModel;
import com.actionsoft.awf.util.MD5;

import java.util.Hashtable;

/**
 * RMI 服务主实现类
 */
public class XBusServer {
	public String resourcesTypes() {
		return ResourceManager.resourcesTypes();
	}

	public String resourcesList(String type) {
		return ResourceManager.getInstance(type).resourcesList();
	}
	public String resourcesMeta(String type, String uuid, String name, String path) throws Exception {
		return ResourceManager.getInstance(type).resourcesMeta(uuid,name,path);
	}
	public String schemaMeta(String type,String uuid,String jarName,String className,String function,String paramJson) throws Exception {
		return ResourceManager.getInstance(type).schemaMeta(uuid, jarName, className, function, paramJson);
	}
	public String getFileSchemaAsString(String type,String uuid,String path) throws Exception {
		return ResourceManager.getInstance(type).getFileSchemaAsString(uuid, path); 
	}

	public String getCSVStream(String type,String uuid,String name,String encoding) throws Exception {
		return ResourceManager.getInstance(type).getCSVStream(uuid, name, encoding);	
	}

	public static boolean isLogin(String uid, String pwd) {
		Hashtable h = UserCache.getActiveList();  //到线程缓冲寻找
		String p = (new MD5()).toDigest(pwd);
		for (int i = 0; i < h.size(); i++) {
			UserModel um = (UserModel) h.get(i);
			if (um._uid.equals(uid) && um._password.equals(p)) {  //判断用户名和MD5后的密码与线程缓存中是否一致
				return true ;
			}
		}
		return false;

	}
}
