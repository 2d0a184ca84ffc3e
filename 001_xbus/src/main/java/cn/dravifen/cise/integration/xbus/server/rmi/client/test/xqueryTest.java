/*
 * Looks up a remote ServerRMI object and calls executeProject with an empty first argument, "0"
 * and "-1", discarding the result.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

public class xqueryTest {

	  public static void main(String[] args) {
		 Remote_Stub api = null;
		  String url="//localhost:1198/ServerRMI";
		  try {
		  api = (Remote_Stub)Remote.getItem(url);
		  Object result = api.invoke("executeProject", new Object[]{"","0","-1"});
	   }catch(Exception e1){
	    	e1.printStackTrace();
	    }
	  }
}
