/*
 * Asks a remote XBus server for resource metadata with four arguments, the first being "ws", and
 * prints the returned object.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

public class WSTest {

	public WSTest() {
	}

	  public static void main(String[] args) {
		    Remote_Stub api = null;
		    try {
		      // The host is read from the xbus.host system property, falling back to a default.
		      api = (Remote_Stub)Remote.getItem("//" + System.getProperty("xbus.host", "192.168.130.18") + ":1198/XBusServer");
		      Object oMeta = api.invoke("resourcesMeta", new Object[]{"ws","ffaa1131121cd801318f18359bd37d62","parse",""});
		      System.out.println(oMeta);
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		    }
		  }
}
