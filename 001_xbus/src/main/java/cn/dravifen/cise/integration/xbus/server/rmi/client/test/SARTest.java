/*
 * Calls isLogin on a remote XBus server with two strings and prints the result.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

public class SARTest {

	public SARTest() {
	}

	 public static void main(String[] args) {
		    Remote_Stub api = null;
		    try {
		      // The host comes from the xbus.host system property, with a built-in default; the
		      // port is fixed.
		      api = (Remote_Stub)Remote.getItem("//" + System.getProperty("xbus.host", "192.168.130.18") + ":1198/XBusServer");
		      Object o = api.invoke("isLogin", new Object[]{"admin","<password>"});
		      System.out.println(o.toString());
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		    }
		  }

}
