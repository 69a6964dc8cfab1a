package ch.tormelia.util;

import java.util.Base64;

/**
 * Base64 decoding of texts such as the Basic authorization "user:password".
 */
public class Base64Codec
{
   public static String decode(String encoded)
   {
      return new String(Base64.getMimeDecoder().decode(encoded));
   }
}
