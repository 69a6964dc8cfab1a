/**
 * Declares paired acquire and release calls for write and read locks.
 */
public interface Resource
{
  public void setWriteLock();
  public void releaseWriteLock();

  public void setReadLock();
  public void releaseReadLock();
}
