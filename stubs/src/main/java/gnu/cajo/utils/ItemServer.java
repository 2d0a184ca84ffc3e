/*
 * Stand-in for the remote-call library's gnu.cajo.utils.ItemServer (not served by a registry):
 * bind makes an object reachable under a name, over java.rmi, on the port set by Remote.config.
 */
package gnu.cajo.utils;

import gnu.cajo.invoke.Remote;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

public final class ItemServer {

	private static Registry registry;
	private static final List bound = new ArrayList(); // keeps the served objects from collection

	private ItemServer() {
	}

	public static synchronized void bind(Object item, String name) throws RemoteException {
		int port = Remote.getPort();
		if (registry == null) {
			registry = LocateRegistry.createRegistry(port);
		}
		Remote.Item served = new Remote.Item(item);
		bound.add(served);
		registry.rebind(name, UnicastRemoteObject.exportObject(served, port));
	}
}
