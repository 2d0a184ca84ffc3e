/*
 * Stand-in for the remote-call library's gnu.cajo.invoke.Remote (not served by a registry),
 * written from its callers in 001_xbus over plain java.rmi: config sets the port (and the host
 * name the bound objects are reached by), getItem finds an object bound by ItemServer.
 */
package gnu.cajo.invoke;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public final class Remote {

	/** What a bound object offers over RMI: one call that runs one of its methods by name. */
	public interface Invoker extends java.rmi.Remote {
		Object invoke(String method, Object args) throws Exception;
	}

	private static int port = Registry.REGISTRY_PORT;

	private Remote() {
	}

	/**
	 * Sets the port objects are bound on and, when given, the host name their references carry.
	 * The client host and port are not used by this stand-in.
	 */
	public static void config(String serverHost, int serverPort, String clientHost, int clientPort) {
		if (serverHost != null) {
			System.setProperty("java.rmi.server.hostname", serverHost);
		}
		port = serverPort;
	}

	public static int getPort() {
		return port;
	}

	/**
	 * Looks up an object bound by ItemServer, url like "//localhost:1198/XBusServer".
	 */
	public static Object getItem(String url) throws MalformedURLException, RemoteException, NotBoundException {
		if (!url.startsWith("//") || url.indexOf('/', 2) < 0) {
			throw new MalformedURLException("expected //host:port/name: " + url);
		}
		int slash = url.indexOf('/', 2);
		String hostPort = url.substring(2, slash);
		String name = url.substring(slash + 1);
		String host = hostPort;
		int p = Registry.REGISTRY_PORT;
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0) {
			host = hostPort.substring(0, colon);
			try {
				p = Integer.parseInt(hostPort.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new MalformedURLException("bad port in " + url);
			}
		}
		return new Remote_Stub((Invoker) LocateRegistry.getRegistry(host, p).lookup(name));
	}

	/** The server side of a bound object: runs its public methods for remote callers. */
	public static final class Item implements Invoker {
		private final Object item;

		public Item(Object item) {
			this.item = item;
		}

		public Object invoke(String method, Object args) throws Exception {
			Object[] a = args instanceof Object[] ? (Object[]) args
					: args == null ? new Object[0] : new Object[] { args };
			Method[] methods = item.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(method) && accepts(methods[i].getParameterTypes(), a)) {
					try {
						return methods[i].invoke(item, a);
					} catch (InvocationTargetException e) {
						Throwable t = e.getCause();
						if (t instanceof Exception) {
							throw (Exception) t;
						}
						throw (Error) t;
					}
				}
			}
			throw new NoSuchMethodException(item.getClass().getName() + "." + method + " for "
					+ a.length + " argument(s)");
		}

		private static boolean accepts(Class[] types, Object[] a) {
			if (types.length != a.length) {
				return false;
			}
			for (int i = 0; i < types.length; i++) {
				Class t = types[i];
				if (t.isPrimitive()) {
					if (a[i] == null) {
						return false;
					}
					// the wrapper class of the primitive type
					t = MethodType.methodType(t).wrap().returnType();
				}
				if (a[i] != null && !t.isInstance(a[i])) {
					return false;
				}
			}
			return true;
		}
	}
}
