/*
 * Computes MD5 digests of a byte array or of a whole file and renders them as 32 lower-case hex
 * characters, returning null instead of throwing on any failure.
 */
package ch.tormelia.appserver.util;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5
{
   public static String getBufferDigest(byte[] buffer)
   {
      try
      {
         return toHex(MessageDigest.getInstance("MD5").digest(buffer));
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Returns null if the file cannot be read.
    */
   public static String getFileDigest(String fname)
   {
      try
      {
         MessageDigest md = MessageDigest.getInstance("MD5");
         FileInputStream in = new FileInputStream(fname);
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) > 0) md.update(buffer,0,n);
         in.close();
         return toHex(md.digest());
      }
      catch (Exception e)
      {
         return null;
      }
   }

   private static String toHex(byte[] digest)
   {
      StringBuilder s = new StringBuilder(32);
      // Masking with 0xff turns a negative byte into 0..255, so -1 prints as ff rather than a
      // sign-extended value.
      for (int i = 0; i < digest.length; i++) s.append(String.format("%02x",digest[i] & 0xff));
      return s.toString();
   }
}
