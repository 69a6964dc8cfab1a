package ch.tormelia.appserver.ftp;

/**
* class FTPException - Describes the results of a file access:
* usually for internal uses.
*/
public
class FTPException extends Exception
{
    public
    FTPException(String message)
    {
        super(message);
    }
}
