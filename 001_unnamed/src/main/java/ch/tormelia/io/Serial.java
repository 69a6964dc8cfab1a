package ch.tormelia.io;

/**
 * An object that writes itself to a serial stream as a tagged list of named values,
 * closed by "}", and reads those values back.
 */
public interface Serial
{
   public void writeTo(SerialOutputStream o);

   /**
    * Reads the named values up to and including the closing "}" and returns the object.
    */
   public Object readFrom(SerialInputStream i);
}
