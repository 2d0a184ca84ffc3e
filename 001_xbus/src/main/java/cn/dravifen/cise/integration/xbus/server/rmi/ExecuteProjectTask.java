/*
 * Holds the inputs of one project run (xmt, start, end) and a single-permit semaphore that the
 * constructor takes. A caller's acquire() therefore blocks until another thread calls release(),
 * and getResult() returns the result field.
 */
package cn.dravifen.cise.integration.xbus.server.rmi;

import cn.dravifen.cise.xdbquery.util.Util;

import java.io.Serializable;
import java.util.concurrent.Semaphore;

public class ExecuteProjectTask implements Runnable ,Serializable{
	private static final long serialVersionUID = 0L;
	private Semaphore semp = new Semaphore(1);
	private String xmt;
	private String start;
	private String end;
	private String result = null;
	ExecuteProjectTask(String xmt,String start,String end){
		this.xmt = xmt;
		this.start = start;
		this.end = end;
		try {
			// Taking the only permit here makes the task start locked; if the wait is interrupted,
			// the message is logged and the permit is given back.
			semp.acquire();
		} catch (InterruptedException e) {
			Util.log(this, e.getMessage());
			semp.release();
		}
	}
	@Override
	public void run() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor OperationEngineXBUS() is undefined\n\tThe method init(String) is undefined for the type OperationEngineXBUS\n\tThe method init(MappingFileInfo) is undefined for the type OperationEngineXBUS\n\tThe method getAllResult() is undefined for the type OperationEngineXBUS\n");
	}
	public void acquire() throws InterruptedException{
		semp.acquire();
	}
	public void release(){
		semp.release();
	}
	public String getResult(){
		return result;
	}
}
