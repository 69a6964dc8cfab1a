/*
 * Opens, creates and closes file streams and reads or writes single lines, returning null or
 * swallowing exceptions instead of throwing.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class TextFile {

    public static void close(FileInputStream f) {
	try { f.close(); } catch(Exception e) {}
    }

    public static void close(FileOutputStream f) {
	try { f.close(); } catch(Exception e) {}
    }

    public static FileOutputStream create(String fname) {
	try { return new FileOutputStream(fname);
	} catch(Exception e) { return null; }
    }

    /**
     * Strips trailing LFs, then trailing CRs, so "abc\r" read by readln becomes "abc".
     */
    private static String eliminateNewLine(String s) {
	if(s == null) return s;
	int i = s.length();
	while((i > 0) && (s.charAt(i - 1) == '\n')) i--;
	while((i > 0) && (s.charAt(i - 1) == '\r')) i--;
	return s.substring(0, i);
    }

    public static FileInputStream open(String fname) {
	File fin = new File(fname);
	// Returns null for a missing or unreadable file.
	if(!fin.canRead()) return null;
	try { return new FileInputStream(fin); }
	catch(Exception e) { return null; }
    }

    /**
     * Reads one byte at a time up to LF and maps each byte straight to a char, so multi-byte
     * characters are not decoded; the buffer doubles from 2048 chars as needed.
     */
    public static String readln(FileInputStream f) {
	try { char buffer[] = new char[2048];
	    int ch = 0;
	    int i = 0; 
	    do { ch = f.read();
		if(ch < 0) {
		    // A last line without LF is still returned; null means the stream had nothing left,
		    // while an empty line yields "".
		    if(i > 0) return eliminateNewLine(new String(buffer, 0, i));
		    return null;
		} else if(ch == 10) { return eliminateNewLine(new String(buffer, 0, i));
		} else { if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2); buffer[i] = (char)ch; i++; }
	    } while(true);
	} catch(IOException e) { return null; }
    }

    public static void writeln(FileOutputStream f, String buffer) { 
	// Every line ends in CRLF and is encoded with the platform default charset.
	try { f.write((buffer + "\r\n").getBytes());
	} catch(Exception e) {}
    }
}
