/*
 * Reads an xmt file and times one executeProject call on a remote ServerRMI object, printing the
 * elapsed milliseconds. main submits such a run as a task to a shared pool of ten threads and then
 * shuts the pool down. singletask does the same work on the calling thread.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import gnu.cajo.invoke.Remote;
import gnu.cajo.invoke.Remote_Stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 执行xmt文件测试，通过线程池提交请求并输出耗时
 * 每次执行都新开一个stub
 *
 */
public class xmtTest {

	static ThreadPoolExecutor threadPool = null;
	
	static{
		if(threadPool==null){
			// Core and maximum size are both ten, so the pool never grows. With an unbounded
			// queue, extra tasks wait rather than being rejected while the pool is running.
			threadPool	= new ThreadPoolExecutor(
			   10,//base pool size
			   10,//maximum size of pool
			   30, //keep-alive time
			   TimeUnit.SECONDS,
			   new LinkedBlockingQueue(),
			   new ThreadPoolExecutor.DiscardOldestPolicy()
			   );
		}
	}
	
	public xmtTest(){
		
	}
	
	public static void singletask(){
		String url="//192.168.136.49:1198/ServerRMI";
	  String xmtPath="E:\\eclipse3_4_2\\eclipse\\runtime-xbus.product(2)\\TestDBConnection\\sqldb.xmt";
	  StringBuffer str=new StringBuffer();
	  BufferedReader in=null;
	  String line=null;
	  File inputFile=null;
	  Object result="";
	  inputFile=new File(xmtPath);
				try {
					in=new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"utf-8"));
		  str = new StringBuffer((int) inputFile.length());
		  while((line=in.readLine())!=null){
			  str.append(line);
		  }
		  in.close();
		  // Timing starts after the file is read, so it covers only the lookup and the remote
		  // call.
		  long startTime = System.currentTimeMillis();
		  Remote_Stub api = (Remote_Stub)Remote.getItem(url);
		  // The result is kept but not printed.
		  result  = api.invoke("executeProject", new Object[]{str.toString(),"0","-1"});
		  System.out .print("时间花费是："+(System.currentTimeMillis()-startTime)+"\n");
		}catch (Exception e1) {
				e1.printStackTrace();
				}
	}
	
	/**
	 * This is an inner class, so it needs an enclosing xmtTest, as in new xmtTest().new task();
	 * run repeats singletask's steps.
	 */
	class task implements Runnable,Serializable{

		@Override
		public void run() {
			String url="//192.168.136.49:1198/ServerRMI";
		  String xmtPath="E:\\eclipse3_4_2\\eclipse\\runtime-xbus.product(2)\\TestDBConnection\\sqldb.xmt";
		  StringBuffer str=new StringBuffer();
		  BufferedReader in=null;
		  String line=null;
		  File inputFile=null;
		  Object result="";
		  inputFile=new File(xmtPath);
					try {
						in=new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),"utf-8"));
			  str = new StringBuffer((int) inputFile.length());
			  while((line=in.readLine())!=null){
				  str.append(line);
			  }
			  in.close();
			  long startTime = System.currentTimeMillis();
			  Remote_Stub api = (Remote_Stub)Remote.getItem(url);
			  result  = api.invoke("executeProject", new Object[]{str.toString(),"0","-1"});
			  System.out .print("时间花费是："+(System.currentTimeMillis()-startTime)+"\n");
			}catch (Exception e1) {
					e1.printStackTrace();
					}
				
			}

	}
	
	public static void multithread(){
	}
		  public static void main(String[] args) {
					// The loop bound is 1, so one task is submitted.
					for(int j=0;j<1;j++){
						threadPool.execute(new xmtTest().new task());

					}
					// Printed right after submission, before the task finishes. The pool is shut
					// down, so its threads end once the submitted tasks are done.
					System.out.println("执行结束.");
					threadPool.shutdown();
				
		
	   }
}
