/*
 * Fetches a CSV resource from a remote XBus server as an InputStream, decodes it as GBK, keeps at
 * most its first ten lines and prints them.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class streamTest {

	public streamTest() {
	}

	public static void main(String[] args) {

		  Remote_Stub api = null;
		    Object o = null;
		    Object oList=null;
		    ArrayList correctData=new ArrayList();
		    try {
		      api = (Remote_Stub)Remote.getItem("//192.168.130.18:1198/XBusServer");
		        // The remote call must return an InputStream, or the cast fails into the catch.
		        InputStream csvStream=(InputStream)api.invoke("resources", new Object[]{"fe8c95fcf8b9e3121cf4acf56728685c","","bookstore.csv"});
		        BufferedReader in = new BufferedReader(new InputStreamReader(csvStream, "gbk"));
		        String line = "";
		        int count=0;
		        // readLine runs before the count test, so after ten lines one more line is read
		        // and dropped.
		        while (   (line=in.readLine())!=null &&count<10 ) {
		        	count=count+1;
		        	correctData.add(line);
		        }
		        in.close();
		        csvStream.close();
		        System.out.println(correctData.toString());
		    System.exit(0);
		    }
		    catch (Exception e) {
		      e.printStackTrace();
		    }
		  }

}
