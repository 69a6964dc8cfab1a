/**
 * Callback contract: a single method that receives an untyped parameter object.
 */
public interface Worker {
  public void run(Object params);
}
