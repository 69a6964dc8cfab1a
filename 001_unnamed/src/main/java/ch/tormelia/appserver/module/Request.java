package ch.tormelia.appserver.module;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A request handed to a RequestServer: the service and port it was sent to, its ids,
 * the arguments, and the error or results that go back to the client.
 *
 * @see SerialRequest
 * @see HttpRequest
 */
public abstract class Request {
	protected Vector arguments;
	protected Vector results;
	protected int error = 0;
	protected String message;
	protected Hashtable env;

	private String service;
	private String port;
	private int requestId;
	private int sessionId;
	private Hashtable params;
	private OutputStream outputStream;

	public Request() {
	}

	public abstract void parseInput(InputStream in);
	public abstract void marshalOutput(OutputStream out);

	public void setService(String service) { this.service = service; }
	public String getService() { return service; }

	public void setPort(String port) { this.port = port; }
	public String getPort() { return port; }

	public void setRequestId(int requestId) { this.requestId = requestId; }
	public int getRequestId() { return requestId; }

	public void setSessionId(int sessionId) { this.sessionId = sessionId; }
	public long getSessionId() { return sessionId; }

	public void setEnv(Hashtable env) { this.env = env; }
	public Hashtable getEnv() { return env; }

	public void setParams(Hashtable params) { this.params = params; }
	public Hashtable getParams() { return params; }

	public void setOutputStream(OutputStream outputStream) { this.outputStream = outputStream; }
	public OutputStream getOutputStream() { return outputStream; }

	public Vector getArguments() { return arguments; }

	public void setResults(Vector results) { this.results = results; }

	public void setError(int error, String message) {
		this.error = error;
		this.message = message;
	}
	public int getErrorId() { return error; }
	public String getErrorMessage() { return message; }

	/**
	 * The local port the request came in on (env "Request-Port"), -1 if unknown.
	 */
	public int getRequestPort() {
		try {
			return Integer.parseInt((String)env.get("Request-Port"));
		} catch (Exception e) {
			return -1;
		}
	}
}
