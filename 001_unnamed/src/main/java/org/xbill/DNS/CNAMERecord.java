package org.xbill.DNS;

import java.io.IOException;

import org.xbill.DNS.utils.DataByteInputStream;
import org.xbill.DNS.utils.MyStringTokenizer;

/**
 * A representation of a CNAME record.
 * @see Name
 */

public class CNAMERecord extends NS_CNAME_PTRRecord {

private
CNAMERecord() {}

/** Creates a new CNAMERecord.  This function would be used to create
 * new records.
 * @param _name The name of the record to create
 * @param _dclass The DNS class of the record to create
 * @param _ttl The TTL of the record to create
 * @param _alias The new name for the record
 * @see DClass
 */
public
CNAMERecord(Name _name, short _dclass, int _ttl, Name _alias)
	throws IOException
{
	// All three constructors fix the type to Type.CNAME and leave alias handling to the shared
	// parent.
	super(_name, Type.CNAME, _dclass, _ttl, _alias);
}

/**
 * Package-private and used for parsing. length and in are passed straight to the parent, and read
 * errors surface as IOException.
 */
CNAMERecord(Name _name, short _dclass, int _ttl, int length,
	    DataByteInputStream in)
	throws IOException
{
	super(_name, Type.CNAME, _dclass, _ttl, length, in);
}

CNAMERecord(Name _name, short _dclass, int _ttl, MyStringTokenizer st,
		   Name origin)
	throws IOException
{
	super(_name, Type.CNAME, _dclass, _ttl, st, origin);
}

}
