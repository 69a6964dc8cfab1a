/*
 * Copies inputfile to outputfile byte by byte, replacing each %name% with the dictionary's string
 * for that name. Failures are logged rather than thrown.
 */
package ch.tormelia.appserver.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Dictionary;

/** 
 * simple macro processor. Expands %option% with options from the dictionary into 
 * the file.
 */
class FilePreprocessor {
  public static void process( String inputfile, String outputfile, Dictionary d) {
    try {
      FileInputStream in = new FileInputStream(inputfile);
      FileOutputStream out = new FileOutputStream(outputfile);

      int b;
      while(true) {
	b = in.read();
	if (b<0) { 
	  in.close(); 
	  out.close();
	  return;
	}

	if (b!='%') {
	  out.write(b); 
	  continue;
	}
	char[] buffer = new char[255];
	int i=0;
	while((b=in.read())>=0 && b!='%') {
	  // The buffer doubles when full, so a name longer than 255 characters still fits (255 grows
	  // to 510).
	  if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
	  buffer[i]=(char)b;
	  i++; 
	} 
	String s = new String(buffer,0,i);
	String value = (String)d.get(s);
	// A name missing from the dictionary is dropped along with both percent signs.
	if (value==null) continue;
	for (i=0; i<value.length(); i++) {
	  // write(int) keeps only the low byte of each char.
	  out.write(value.charAt(i));
	}
      }
    } catch (Exception e) {
      Log.error("FileProcessor "+inputfile+" => "+outputfile);
      Log.syserr(e.toString());
    }
  }
  
  
}
