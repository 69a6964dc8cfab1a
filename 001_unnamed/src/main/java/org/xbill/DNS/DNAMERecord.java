package org.xbill.DNS;

import java.io.IOException;

import org.xbill.DNS.utils.DataByteInputStream;
import org.xbill.DNS.utils.MyStringTokenizer;

/**
 * A representation of a DNAME record.
 * @see Name
 */

public class DNAMERecord extends NS_CNAME_PTRRecord {

private
DNAMERecord() {}

/** Creates a new DNAMERecord.  This function would be used to create
 * new records.
 * @param _name The name of the record to create
 * @param _dclass The DNS class of the record to create
 * @param _ttl The TTL of the record to create
 * @param _alias The new name for the record
 * @see DClass
 */
public
DNAMERecord(Name _name, short _dclass, int _ttl, Name _alias)
	throws IOException
{
	// The type is fixed to Type.DNAME here and in the other constructors, so the shared parent
	// stores the alias.
	super(_name, Type.DNAME, _dclass, _ttl, _alias);
	// Technically, the alias should not be compressed.
}

/**
 * Package-private and used for parsing. length and in go unchanged to the parent, which raises
 * IOException on read failure.
 */
DNAMERecord(Name _name, short _dclass, int _ttl, int length,
	    DataByteInputStream in)
	throws IOException
{
	super(_name, Type.DNAME, _dclass, _ttl, length, in);
}

DNAMERecord(Name _name, short _dclass, int _ttl, MyStringTokenizer st,
		   Name origin)
	throws IOException
{
	super(_name, Type.DNAME, _dclass, _ttl, st, origin);
}

}
