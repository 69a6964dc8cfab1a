/*
 * Parses the whitespace-separated tokens of the serial text format back into strings, numbers,
 * booleans, byte arrays, Vectors, Hashtables and Serial objects. readNextToken pulls one token
 * from the buffered stream and allows one token of pushback. value turns a token into an object,
 * recursing for brackets and braces. A token ending in { goes to readObject, which creates the
 * class and lets its readFrom consume the fields from this same instance, so all nested parsing
 * shares one stream position.
 */
package ch.tormelia.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads objects in the serial text format written by SerialOutputStream.
 * A token that is no value (such as a plain word) reads as null.
 */
public class SerialInputStream
{
   private InputStream in;
   /**
    * last and reread form the pushback: reReadNextToken sets reread, and the next readNextToken
    * returns last without reading. Only one token can be pushed back.
    */
   private String last = null;
   private boolean reread = false;

   public SerialInputStream(InputStream in)
   {
      // nextToken reads one byte per call, so buffering keeps that from turning into one read on
      // the raw stream per byte.
      this.in = new BufferedInputStream(in);
   }

   /**
    * Returns null if the file is missing or holds no value.
    */
   public static Object loadObject(String fname)
   {
      try
      {
         FileInputStream f = new FileInputStream(fname);
         Object o = new SerialInputStream(f).read();
         f.close();
         return o;
      }
      catch (IOException e)
      {
         // A missing file raises FileNotFoundException, an IOException, so it also ends here with
         // null.
         return null;
      }
   }

   /**
    * Hands the last token back, so that the next readNextToken returns it again.
    */
   public void reReadNextToken()
   {
      reread = true;
   }

   /**
    * The next token, strings with their quotes, or null at the end of the stream.
    */
   public String readNextToken()
   {
      if (reread)
      {
         reread = false;
         return last;
      }
      last = nextToken();
      return last;
   }

   private String nextToken()
   {
      try
      {
         // Leading whitespace is skipped; reaching the end before any token gives null.
         int c = in.read();
         while (c >= 0 && Character.isWhitespace(c)) c = in.read();
         if (c < 0) return null;

         ByteArrayOutputStream token = new ByteArrayOutputStream();
         // A quoted token keeps both quotes and its raw escapes, plus any whitespace inside. A
         // backslash copies the following byte unexamined, so an escaped quote does not end the
         // token.
         if (c == '"')
         {
            token.write(c);
            while ((c = in.read()) >= 0)
            {
               token.write(c);
               if (c == '\\')
               {
                  c = in.read();
                  if (c < 0) break;
                  token.write(c);
               }
               else if (c == '"') break;
            }
         }
         else
         {
            // An unquoted token runs to the next whitespace, so brackets and braces must stand
            // apart: [ 1 2 ] parses, [1 2] does not. A tag and its brace such as USER{ form one
            // token.
            while (c >= 0 && !Character.isWhitespace(c))
            {
               token.write(c);
               c = in.read();
            }
         }
         // Bytes are collected first and decoded as UTF-8 once, so a multi-byte character is
         // decoded whole.
         return new String(token.toByteArray(),StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
         return null;
      }
   }

   public Object read()
   {
      return value(readNextToken());
   }

   private Object value(String t)
   {
      // The word null and the end of the stream both read as null.
      if (t == null || t.equals("null")) return null;
      if (t.startsWith("\"")) return unquote(t);
      if (t.equals("true")) return Boolean.TRUE;
      if (t.equals("false")) return Boolean.FALSE;
      // The text after # is decoded as Base64; invalid Base64 throws IllegalArgumentException from
      // the decoder.
      if (t.startsWith("#")) return Base64.getDecoder().decode(t.substring(1));
      if (t.equals("["))
      {
         Vector v = new Vector();
         while (true)
         {
            String e = readNextToken();
            // Elements are parsed until ]; running out of tokens also ends the Vector with what
            // was read so far.
            if (e == null || e.equals("]")) break;
            v.addElement(value(e));
         }
         return v;
      }
      if (t.equals("{"))
      {
         Hashtable h = new Hashtable();
         while (true)
         {
            String k = readNextToken();
            if (k == null || k.equals("}")) break;
            // Keys are full values, so the string "1" and the Integer 1 are different keys. A pair
            // with a null key or value is dropped because Hashtable rejects nulls.
            Object key = value(k);
            Object v = read();
            if (key != null && v != null) h.put(key,v);
         }
         return h;
      }
      // Only a token that ends in { and is not { alone names an object; USER{ gives the tag USER.
      if (t.endsWith("{")) return readObject(t.substring(0,t.length() - 1));
      try
      {
         // Suffix L gives a Long and D a Double, so 12L is Long 12 and 1.5D is Double 1.5. An
         // unsuffixed token must parse as an Integer; a plain word such as a field name fails and
         // reads as null.
         if (t.endsWith("L")) return Long.valueOf(t.substring(0,t.length() - 1));
         if (t.endsWith("D")) return Double.valueOf(t.substring(0,t.length() - 1));
         return Integer.valueOf(t);
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   /**
    * Serial objects are found by tag: the short tags below, else the class name, looked up
    * through the thread's context class loader (a module's loader while it runs).
    */
   private Object readObject(String tag)
   {
      String name = tag;
      // Eight short tags map to fixed class names; any other tag is taken as the full class name.
      if (tag.equals("EVENT")) name = "ch.tormelia.geoshop.server.IServerEvent";
      else if (tag.equals("MODEL")) name = "ch.tormelia.geoshop.server.IServerModel";
      else if (tag.equals("PRODUCT")) name = "ch.tormelia.geoshop.server.IServerProduct";
      else if (tag.equals("USER")) name = "ch.tormelia.geoshop.server.IServerUser";
      else if (tag.equals("ORDER")) name = "ch.tormelia.geoshop.server.IServerOrder";
      else if (tag.equals("SELECTION")) name = "ch.tormelia.geoshop.server.IServerSelection";
      else if (tag.equals("JOB")) name = "ch.tormelia.geoshop.server.IServerJob";
      else if (tag.equals("SESSION")) name = "ch.tormelia.geoshop.server.IServerSession";
      try
      {
         ClassLoader cl = Thread.currentThread().getContextClassLoader();
         // Falls back to this class's loader when the thread has no context loader.
         if (cl == null) cl = SerialInputStream.class.getClassLoader();
         // The class must implement Serial and have an accessible no-argument constructor;
         // otherwise the exception leads to the skip below.
         Serial o = (Serial) Class.forName(name,true,cl).getDeclaredConstructor().newInstance();
         return o.readFrom(this);
      }
      catch (Exception e)
      {
         // skip the unknown object up to its closing "}"
         int depth = 1;
         // depth starts at 1 for the tag already read. Nested tags and [ raise it, } and ] lower
         // it, and quoted tokens are passed over so braces inside text are not counted.
         while (depth > 0)
         {
            String t = readNextToken();
            if (t == null) break;
            if (t.startsWith("\"")) continue;
            if (t.endsWith("{") || t.equals("[")) depth++;
            else if (t.equals("}") || t.equals("]")) depth--;
         }
         return null;
      }
   }

   private static String unquote(String t)
   {
      StringBuilder s = new StringBuilder(t.length());
      // The closing quote is dropped only if present; a lone quote character gives the empty
      // string.
      int end = t.length() > 1 && t.endsWith("\"") ? t.length() - 1 : t.length();
      for (int i = 1; i < end; i++)
      {
         char c = t.charAt(i);
         // A backslash takes the next character literally, except that n, r and t become newline,
         // carriage return and tab. A backslash in the last position is kept as it is.
         if (c == '\\' && i + 1 < end)
         {
            c = t.charAt(++i);
            if (c == 'n') c = '\n';
            else if (c == 'r') c = '\r';
            else if (c == 't') c = '\t';
         }
         s.append(c);
      }
      return s.toString();
   }
}
