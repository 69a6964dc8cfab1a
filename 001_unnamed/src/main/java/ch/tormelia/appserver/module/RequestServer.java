package ch.tormelia.appserver.module;

/**
 * A module that answers the HTTP GET and POST requests it registers for.
 */
public interface RequestServer extends Module {
	public void execute(Request r);
}
