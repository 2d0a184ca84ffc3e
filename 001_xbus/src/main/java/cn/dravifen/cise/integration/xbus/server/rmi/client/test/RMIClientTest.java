/*
 * Reads an xmt file as UTF-8 text, sends it to a remote ServerRMI object's executeProject method
 * with the arguments "0" and "-1", and prints the result.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 执行xmt文件测试
 *
 */
public class RMIClientTest {
	
	  public static void main(String[] args) {
		  
		  Remote_Stub api = null;
		  String url="//localhost:1198/ServerRMI";
		  String xmtPath="D:\\MyDocuments\\Myeclipse\\workspace\\AWSXBusServer\\files\\常换4.xmt";
		  StringBuffer str=new StringBuffer();
		  BufferedReader in=null;
		  String line=null;
		  File inputFile=null;
		  inputFile=new File(xmtPath);
				try {
					in=new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"utf-8"));
		  // The file length in bytes serves only as a capacity hint for the buffer.
		  str = new StringBuffer((int) inputFile.length());
		  while((line=in.readLine())!=null){
			  // readLine drops line terminators, so the lines are joined with no separator.
			  str.append(line);
		  }
		  in.close();
		  api = (Remote_Stub)Remote.getItem(url);
		  
		  Object result  = api.invoke("executeProject", new Object[]{str.toString(),"0","-1"});
		 // A null result throws here, and the catch prints it.
		 System.out.println(result.toString());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	   }
}
