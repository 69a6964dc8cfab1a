/*
 * Line helpers for files and streams that turn exceptions into null results or silent no-ops.
 * readln reads single bytes up to '\n', and writeln ends each line with "\r\n".
 */
package ch.tormelia.appserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class TextFile
{
	private static String eliminateNewLine(String s)
	{
		if (s == null) return s;
		int i;
		
		// Strips trailing '\n' characters, then trailing '\r' characters: "abc\r" becomes "abc",
		// so readln returns CRLF lines without the carriage return.
		for (i = s.length(); i > 0 && s.charAt(i - 1) == '\n'; i--) {}
		for (; i > 0 && s.charAt(i - 1) == '\r'; i--) {}
		return s.substring(0, i);
	}
	
	public static FileInputStream open(String fname)
	{
		File fin = new File(fname);
		if (!fin.canRead())
			return null;
		try
		{
			return new FileInputStream(fin);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static String readln(InputStream f)
	{
		// The buffer starts at 2048 characters and doubles as needed.
		char []buffer = new char[2048];
		int ch = 0;
		
		try
		{
			int i = 0;
			for(;;)
			{
				// Each byte becomes one char, so bytes above 127 turn into U+0080..U+00FF and
				// multibyte encodings are not decoded.
				ch = f.read();
				if (ch < 0)
				{
					// End of stream returns a partial last line, or null when nothing was read; a
					// blank line "\n" still gives "".
					if (i > 0)
						break;
					else
						return null;
				}
				if (ch == '\n') break;
				if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
				buffer[i] = (char)ch;
				i++;
			}
			return eliminateNewLine(new String(buffer, 0, i));
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	public static FileOutputStream create(String fname)
	{
		try
		{
			return new FileOutputStream(fname);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static void writeln(FileOutputStream f, String buffer)
	{
		try
		{
			// getBytes uses the platform default charset.
			f.write((buffer + "\r\n").getBytes());
		}
		catch(Exception e)
		{
		}
	}
	
	public static void close(FileInputStream f)
	{
		try
		{
			f.close();
		}
		catch(Exception e)
		{
		}
	}
	
	public static void close(FileOutputStream f)
	{
		try
		{
			f.close();
		}
		catch(Exception e)
		{
		}
	}
}
