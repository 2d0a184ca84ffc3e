// Stand-in for the host platform's web-service configuration (com.actionsoft.cc.connector.ws.ServiceConfig):
// the endpoint, namespace, service, operation and parameter names of a ws resource from the settings file.
package com.actionsoft.cc.connector.ws;

import java.util.List;

import javax.xml.namespace.QName;

public class ServiceConfig {
	private final String endpoint;
	private final QName serviceName;
	private final Operation operation;
	private final List params;

	public ServiceConfig(String endpoint, String namespace, String service, String operation, List params) {
		this.endpoint = endpoint;
		this.serviceName = new QName(namespace, service);
		this.operation = new Operation(operation);
		this.params = params;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public QName getServiceName() {
		return serviceName;
	}

	public Operation getOperation() {
		return operation;
	}

	/** the operation's parameter names, in their order */
	public List getParams() {
		return params;
	}

	public static class Operation {
		private final String name;

		Operation(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
