/**
 * Declares paired acquire and release calls for read and write locks.
 */
public interface Resource {

    void setReadLock();

    void releaseReadLock();

    void setWriteLock();

    void releaseWriteLock();
}
