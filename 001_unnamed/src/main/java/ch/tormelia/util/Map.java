package ch.tormelia.util;

import java.util.Hashtable;

/**
 * A Hashtable of the given initial size.
 */
public class Map extends Hashtable
{
   public Map(int size)
   {
      super(size);
   }
}
