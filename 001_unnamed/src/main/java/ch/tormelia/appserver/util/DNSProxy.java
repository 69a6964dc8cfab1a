/*
 * Finds the mail servers for an email address through DNS, using a static resolver and record
 * cache that every lookup shares. initialize builds the resolver from up to three DNS_SERVERn
 * options and creates the cache, and rawDNSLookup relies on both, so it must run first.
 * getMailServers returns SMTP_HOST when that option is set. Otherwise it asks lookup for the MX
 * records of the domain after the '@', orders them by priority and falls back to A records. lookup
 * wraps rawDNSLookup, which answers from the cache or sends one query, stores the reply and reads
 * the cache again.
 */
package ch.tormelia.appserver.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;

/**
 * This class is responsible for searching the DNS for DNSProxy.getMailServers(String email);
 * If not get a result the a foreign server will be used
 * 
 * 1) Check if the action is in the cache
 * 2) else get remote server...
 */
public class DNSProxy {
    private static Resolver resolver;

    private static Cache cache;

    private static byte dnsCredibility;

    /**
     * The list is filled only while empty, so calling initialize again reuses the servers already
     * collected.
     */
    private static Collection servers = new Vector();

    
    public static void initialize() throws Exception {
        Log.message("initializing DNSProxy ...");
        Log.incNestLevel();

        if (servers.isEmpty()) {
    		// The module "" is not null, so the system property ".DNS_SERVER1" is checked first,
    		// then "DNS_SERVER1", then the option file.
    		String dns = ConfigDB.getOption("", "DNS_SERVER1");
    		if (dns != null) {
    			servers.add(dns);
    			Log.message("DNS Server " + dns + " added.");
    		}

    		dns = ConfigDB.getOption("", "DNS_SERVER2");
    		if (dns != null) {
    			servers.add(dns);
    			Log.message("DNS Server " + dns + " added.");
    		}

    		dns = ConfigDB.getOption("", "DNS_SERVER3");
    		if (dns != null) {
    			servers.add(dns);
    			Log.message("DNS Server " + dns + " added.");
    		}
        }

        String[] serversArray = (String[]) servers.toArray(new String[0]);
        resolver = new ExtendedResolver(serversArray);
        cache = new Cache(DClass.IN);


        Log.decNestLevel();
    }

    /**
     * Returns MX targets ordered from lowest to highest priority number, or the hostname itself if
     * there are none and it resolves.
     */
    private static Collection findMXRecords(String hostname) {
        Record[] answers = lookup(hostname, Type.MX);

        Collection servers = new Vector();
        try {
            if (answers == null) {
                return servers;
            }

            MXRecord[] mxAnswers = new MXRecord[answers.length];
            for (int i = 0; i < answers.length; i++) {
                mxAnswers[i] = (MXRecord) answers[i];
            }

            Comparator prioritySort = new Comparator() {
                public int compare(Object a, Object b) {
                    MXRecord ma = (MXRecord) a;
                    MXRecord mb = (MXRecord) b;
                    // Priorities are 16-bit values, so this difference cannot overflow an int.
                    return ma.getPriority() - mb.getPriority();
                }
            };

            Arrays.sort(mxAnswers, prioritySort);

            for (int i = 0; i < mxAnswers.length; i++) {
                servers.add(mxAnswers[i].getTarget().toString());
            }

            return servers;
        }
        // If no MX records are found then the hostname should be used.
        finally {
            // The finally block changes the Vector the try block returns. For example, a host with
            // no MX records that still resolves yields a single entry, [hostname].
            if (servers.size() == 0) {
                try {
                    InetAddress.getByName(hostname);
                    servers.add(hostname);
                }
                catch (UnknownHostException uhe) {
                    ;
                }
            }
        }
    }

    /**
     * querysent is true only on the recursive call made after a network query, so the method
     * recurses at most once.
     */
    private static Record[] rawDNSLookup(String namestr, boolean querysent, short type) {
        Name name = new Name(namestr);
        short dclass = DClass.IN;

        int answerCount = 0, n = 0;
        SetResponse cached = cache.lookupRecords(name, type, dnsCredibility);

        // The answer count is summed first to size the array exactly, and then the records of all
        // RRsets are copied into it.
        if (cached.isSuccessful()) {
            RRset[] rrsets = cached.answers();
            answerCount = 0;

            for (int i = 0; i < rrsets.length; i++) {
                answerCount += rrsets[i].size();
            }
            Record[] answers = new Record[answerCount];

            for (int i = 0; i < rrsets.length; i++) {
                Enumeration e = rrsets[i].rrs();
                while (e.hasMoreElements()) {
                    Record r = (Record) e.nextElement();
                    answers[n++] = r;
                }
            }
            return answers;
        }
        else
            if (cached.isNXDOMAIN() || cached.isNXRRSET()) {
                // A cached NXDOMAIN or NXRRSET means the name or type is known not to exist, so no
                // query is sent.
                return null;
            }
            else
                if (querysent) {
                    // The cache is still inconclusive after a query, so null is returned instead
                    // of querying again.
                    return null;
                }

        Record question = Record.newRecord(name, type, dclass);
        Message query = Message.newQuery(question);
        Message response;

        try {
            response = resolver.send(query);
        }
        catch (Exception ex) {
            return null;
        }

        short rcode = response.getHeader().getRcode();
        // Only NOERROR and NXDOMAIN replies are cached, so a failure such as SERVFAIL is queried
        // again on the next call.
        if (rcode == Rcode.NOERROR || rcode == Rcode.NXDOMAIN) {
            cache.addMessage(response);
        }
        if (rcode != Rcode.NOERROR) {
            return null;
        }

        // Reads the records back through the cache, which now holds the response.
        return rawDNSLookup(namestr, true, type);
    }

    private static Record[] lookup(String name, short type) {
        Record[] records = rawDNSLookup(name, false, type);

        // Turns null into an empty array, so callers test the length instead of null.
        if (records == null)
            return new Record[0];

        return records;
    }

    public static Vector getMailServers(String mail) {
		// if a SMTP_HOST is specfied, take only this one
		if (ConfigDB.getOption("", "SMTP_HOST") != null)
			return StringUtil.toVector(ConfigDB.getOption("", "SMTP_HOST"));
			
    	// indexOf > 0 requires an '@' after the first character. A string with no '@', or one that
    	// starts with it, returns an empty Vector.
    	if (mail.indexOf('@') > 0) {
	        String domain = mail.substring(mail.indexOf('@') + 1);

			Record[] records = lookup(domain.toLowerCase(), Type.MX);
			if (records.length > 0) {
				// Swap sort on priority. For priorities 20 and 10, the pair is swapped to 10, 20,
				// and ri follows the smaller record.
				for (int i = 0; i < records.length; i++) {
					MXRecord ri = (MXRecord) records[i];
					for (int j = i+1; j < records.length; j++) {
						MXRecord rj = (MXRecord) records[j];
						if (ri.getPriority() > rj.getPriority()) {
							records[i] = rj;
							records[j] = ri;
							ri = rj;
						}
					}
				}
			} else  // if none found use DNS - A record for the domain
				records = lookup(domain.toLowerCase(), Type.A);
				
			// records holds either sorted MX records or A records. Each one becomes the MX target
			// name or the dotted IP address.
			Vector results = new Vector(records.length);
			for (int i = 0; i < records.length; i++) {
				Record r = records[i];

				String target = r instanceof MXRecord ? ((MXRecord) r).getTarget().toString()
					: ((ARecord) r).getAddress().getHostAddress();
				// Absolute names end in a dot, as in "mx.example.org.", which becomes
				// "mx.example.org".
				if (target.endsWith("."))
					target = target.substring(0, target.length() - 1);
					
				results.add(target);
			}
	
			return results;
		}
		
		return new Vector();
	}
}
