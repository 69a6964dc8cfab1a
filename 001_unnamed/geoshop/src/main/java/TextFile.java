import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * a utility class for reading text files.
 */
class TextFile {
    
    /**
     * remove a trailing newline ( <,\r\n> if this is PC )
     * @param s the string to be cut
     * @return the string with the removed newline or the input string,
     *  if no such newline was detected at the end
     */
    private static String eliminateNewLine(String s)
    {
        if ( s == null )
            return s;
            
        int i;
        // All trailing '\n' are stripped first, then all trailing '\r', so "ab\r\n" gives "ab".
        for ( i=s.length(); i>0; i-- )
        {
            if ( s.charAt(i-1) != '\n' )
                break;
        }
        for ( ; i>0; i-- )
        {
            if ( s.charAt(i-1) != '\r' )
                break;
        }
        return s.substring(0,i);
    }
    
    /**
     * open a text file for reading.
     * @param fname the name and path of the file to be opened
     * @return the internal file reference or <,null>, if an error occured.
     */
    public static FileInputStream open(String fname)
    {
        File fin = new java.io.File(fname);
        // An unreadable file yields null without an exception.
        if ( !fin.canRead() )
            return null;
        try
        {
            return new FileInputStream(fin);
            
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    
    /**
     * read a line of text from the file.
     * @param f the file reference to be read
     * @return the read text line or <,null> if no more data exists
     */
    public static String readln(FileInputStream f)
    {
        if ( f == null )
            return null;
            
        try
        {
            // Each byte becomes one char with no charset decoding. The buffer starts at 2048
            // bytes and doubles as needed.
            char[] buffer = new char[2048];
            int ch = 0;
            int i=0;
            
            while ( true )
            {
                ch = f.read();
                // Null is returned only at end of stream with nothing pending. A final line
                // without a newline is still returned, and an empty line gives "".
                if ( ch < 0 )
                {
                    if ( i <= 0 )
                        return null;
                    else
                        break;
                }
                if ( ch == '\n' )
                    break;
                if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
                buffer[i] = (char)ch;
                i++;
            }
            return eliminateNewLine(new String(buffer,0,i));
        }
        catch ( IOException e )
        {
            return null;
        }
    }
    
    /**
     * create new file for text output.
     * An existing file is destroyed and completely overwritten with
     * this call.  Text files created with this call should be read by
     * a readln call.
     * @param fname the file name.
     * @return the internal reference of the file or <,null> if an
     *   error occured.
     */
    public static FileOutputStream create(String fname)
    {
        try
        {
            // An existing file is truncated. Any failure yields null.
            return new FileOutputStream(fname);
        }
        catch ( Exception e )
        {
            return null;
        }
    }
    
    /**
     * write a line of text to the file.
     * @param f the internal reference of the file to write
     * @param buffer to be written to the file.
     */
    public static void writeln(FileOutputStream f, String buffer)
    {
        try
        {
            // Every line ends with CRLF and uses the platform default charset. Write errors are
            // silently ignored.
            f.write((buffer + "\r\n").getBytes());
        }
        catch ( Exception e )
        {
        }
    }
    
    /**
     * close the file.
     * @param f the internal reference of the file 
     */
    public static void close(FileInputStream f)
    {
        try
        {
            f.close();
        }
        catch ( Exception ex )
        {
        }
    }
    
    /**
     * close the file.
     * @param f the internal reference of the file 
     */
    public static void close(FileOutputStream f)
    {
        try
        {
            f.close();
        }
        catch ( Exception ex )
        {
        }
    }
    
}
