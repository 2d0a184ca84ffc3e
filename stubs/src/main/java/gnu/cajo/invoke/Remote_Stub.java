/*
 * Stand-in for the remote-call library's gnu.cajo.invoke.Remote_Stub (not served by a registry):
 * the client's handle on an object bound by ItemServer, as Remote.getItem returns it.
 */
package gnu.cajo.invoke;

public final class Remote_Stub {
	private final Remote.Invoker invoker;

	Remote_Stub(Remote.Invoker invoker) {
		this.invoker = invoker;
	}

	/**
	 * Runs the bound object's public method of that name whose parameters take args (an Object[]
	 * of arguments) in the server process; gives its result or throws its exception.
	 */
	public Object invoke(String method, Object args) throws Exception {
		return invoker.invoke(method, args);
	}
}
