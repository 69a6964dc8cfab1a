/*
 * Remembers a position for each Name. Adding an equal name again replaces its position, and get
 * returns -1 for a name that was never added.
 */
package org.xbill.DNS;

import java.util.Hashtable;

/**
 * DNS name compression hashtable.
 */

class Compression {

private Hashtable h;

public
Compression() {
	h = new Hashtable();
}

public void
add(int pos, Name name) {
	h.put(name, new Integer(pos));
}

public int
get(Name name) {
	Integer I;
	I = (Integer) h.get(name);
	return (I == null) ? -1 : I.intValue();
}

}
