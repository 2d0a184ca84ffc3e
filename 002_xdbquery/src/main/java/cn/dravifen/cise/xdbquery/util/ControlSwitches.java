/*
 * Three compile-time boolean flags, each fixed at false.
 */
package cn.dravifen.cise.xdbquery.util;

public class ControlSwitches
{
	public static final boolean debugLoggingEnabled			  	= false;

	public static final boolean adapterloggingEnabled 			   = false;

	public static final boolean staticCardinalityChecking          = false;

}
