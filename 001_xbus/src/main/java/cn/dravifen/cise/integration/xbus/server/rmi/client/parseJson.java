/*
 * Builds four maps and serializes them to a JSON array with json-lib, then parses that text with
 * org.json and reads back each element's name and type fields.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;

import org.json.JSONObject;

public class parseJson {

	public parseJson() {
	}

	public static void main(String[] args){
	//循环四次，将其结果都放入动态数组中
    List paramsList = new ArrayList();
    for(int i=0;i<4;i++)
    {
   		 HashMap webParamsMap=new HashMap();
   		 // For i = 2 the map holds name 2 and type "i2".
   		 webParamsMap.put("name", i);
     	 webParamsMap.put("type", "i"+i);
     	 paramsList.add(webParamsMap);
    }
    //转换成json格式
    String json = JSONArray.fromObject(paramsList)
    		   .toString();
    //使用json对象转换，解析对应字段
    try {
    org.json.JSONArray jsonObj = new org.json.JSONArray(json);
    for (int i = 0; i < jsonObj.length(); i++){
    	JSONObject jObject = jsonObj.getJSONObject(i);
       String name = jObject.getString("name");
       // The values read here are not used further.
       String type = jObject.getString("type");
    }
} catch (Exception e) {
   e.printStackTrace();
}
}
}
