/*
 * Prints a Date one millisecond after the epoch, in the default time zone.
 */
package cn.dravifen.cise.integration.xbus.server.rmi.client.test;

import java.util.Date;

public class dateTest {

	public dateTest() {
	}

	public static void main(String[] args) {
	        Date d=new Date(1);
	        System.out.println(d);
	    }

}
