/*
 * HTTPRequest builds a handler with env and streams, then calls executeRequest.
 */
package ch.tormelia.appserver.http;

public interface HTTPRequestHandler
{
  public void executeRequest();
}
