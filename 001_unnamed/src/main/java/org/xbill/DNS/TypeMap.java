/*
 * Maps short type codes to objects in a Hashtable keyed by boxed Short, refusing lookups for the
 * ANY type.
 */
package org.xbill.DNS;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements a mapping between types and values.
 */

class TypeMap {

private Hashtable data;

TypeMap() {
	data = new Hashtable();
}

Object
get(short key) {
	if (key == Type.ANY)
		throw new RuntimeException("called TypeMap.get() with ANY");
	return data.get(new Short(key));
}

Object []
getAll() {
	// Holding the table's lock keeps the size and the enumeration consistent, so a concurrent put
	// cannot overflow or shorten the array.
	synchronized (data) {
		int size = data.size();
		Object [] out = new Object[size];
		Enumeration e = data.elements();
		int n = 0;

		while (e.hasMoreElements())
			out[n++] = e.nextElement();

		return out;
	}
}

void
put(short key, Object value) {
	synchronized (data) {
		data.put(new Short(key), value);
	}
}

void
remove(short key) {
	data.remove(new Short(key));
}

boolean
isEmpty() {
	return data.isEmpty();
}

}
