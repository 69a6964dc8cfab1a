/*
 * Callback contract: implementers run one unit of work on a single untyped argument.
 */
package ch.tormelia.appserver.util;

public interface Worker
{

  public void run( Object arg );

}
