/*
 * Looks up a remote XBus server object through cajo, asks it for resource metadata and then for a
 * string, prints that string and exits the JVM.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

public class RMIClient
{
  public static void main(String[] args){
    Remote_Stub api = null;
    Object o = null;
    Object oList=null;
    try {
        api = (Remote_Stub)Remote.getItem("//localhost:1198/XBusServer");
        // Its return value is not kept.
        api.invoke("resourcesMeta", new Object[]{"vfs","fe8c95fcf8b9e3121cf4acf56728685c","","bookstore.csv"});
  Object outputStr=api.invoke("getFirstStr", new Object[]{"vfs","fe8c95fcf8b9e3121cf4acf56728685c","utf-8","first"});

       System.out.println(outputStr);

    System.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
