package ch.tormelia.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Writes objects in the serial text format: tokens separated by white space.
 * <pre>
 * null                        null
 * "text"                      String, with \" \\ \n \r \t escaped
 * 12  12L  1.5D               Integer, Long, Double
 * true  false                 Boolean
 * #AAEC                       byte[], Base64
 * [ value ... ]               Vector
 * { key value ... }           Hashtable (keys are values too, written in sorted order)
 * TAG{ name value ... }       Serial object, written by its writeTo
 * </pre>
 * Each token goes straight to the underlying stream. Other types are written as null.
 */
public class SerialOutputStream
{
   private OutputStream out;
   private boolean ok = true;

   public SerialOutputStream(OutputStream out)
   {
      this.out = out;
   }

   public static boolean saveObject(String fname,Object o)
   {
      try
      {
         FileOutputStream f = new FileOutputStream(fname);
         SerialOutputStream so = new SerialOutputStream(f);
         so.write(o);
         f.close();
         return so.ok;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   public void writeBuffer(String s)
   {
      try
      {
         out.write(s.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
         ok = false;
      }
   }

   public void openComplexObject(String tag)
   {
      writeBuffer(tag + "{\n");
   }

   public void closeComplexObject()
   {
      writeBuffer("}");
   }

   public void write2(String name,Object o)
   {
      writeBuffer(name + " ");
      write(o);
   }

   public void write(Object o)
   {
      writeValue(o);
      writeBuffer("\n");
   }

   private void writeValue(Object o)
   {
      if (o == null) writeBuffer("null");
      else if (o instanceof String) writeBuffer(quote((String) o));
      else if (o instanceof Integer) writeBuffer(o.toString());
      else if (o instanceof Long) writeBuffer(o + "L");
      else if (o instanceof Double) writeBuffer(o + "D");
      else if (o instanceof Boolean) writeBuffer(o.toString());
      else if (o instanceof byte[]) writeBuffer("#" + Base64.getEncoder().encodeToString((byte[]) o));
      else if (o instanceof Serial) ((Serial) o).writeTo(this);
      else if (o instanceof Vector)
      {
         writeBuffer("[\n");
         Enumeration e = ((Vector) o).elements();
         while (e.hasMoreElements()) write(e.nextElement());
         writeBuffer("]");
      }
      else if (o instanceof Hashtable)
      {
         Hashtable h = (Hashtable) o;
         TreeMap sorted = new TreeMap();
         Enumeration e = h.keys();
         while (e.hasMoreElements())
         {
            Object key = e.nextElement();
            sorted.put(String.valueOf(key),key);
         }
         writeBuffer("{\n");
         for (Object key : sorted.values())
         {
            writeValue(key);
            writeBuffer(" ");
            write(h.get(key));
         }
         writeBuffer("}");
      }
      else writeBuffer("null");
   }

   private static String quote(String s)
   {
      StringBuilder q = new StringBuilder(s.length() + 2);
      q.append('"');
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c == '"' || c == '\\') q.append('\\').append(c);
         else if (c == '\n') q.append("\\n");
         else if (c == '\r') q.append("\\r");
         else if (c == '\t') q.append("\\t");
         else q.append(c);
      }
      return q.append('"').toString();
   }
}
