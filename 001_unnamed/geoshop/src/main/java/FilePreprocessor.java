/*
 * Copies a file while replacing %NAME% tokens with values from a dictionary: process works byte by
 * byte, processHTML line by line through TextFile. Both methods log and swallow any exception.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

class FilePreprocessor {

  /* Preprocess file with variables %HOME% etc.
   */
  public static void process(String inputfile,String outputfile, Dictionary d) {
    try {
      int b;
      FileInputStream in = new FileInputStream(inputfile);
      FileOutputStream out = new FileOutputStream(outputfile);

      while (true) {
        b = in.read();
        if (b < 0)
          break;
        // The name runs to the next % or end of file, and the closing % is consumed; a name with
        // no entry writes nothing, so the whole token vanishes.
        if (b=='%') {
           char[] buffer = new char[2048];
           int i = 0;
           while (true) {
             b = in.read();
             if (b < 0 || b=='%')
               break;
             if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
             buffer[i] = (char)b;
             i++;
           }
           String token = new String(buffer,0,i);
           String replacement = (String)d.get(token);
           if (replacement != null) {
             // FileOutputStream.write(int) keeps only the low 8 bits of each char.
             for (i=0;i<replacement.length();i++)
               out.write(replacement.charAt(i));
           }
        } else {
          out.write(b);
        }
      }

      in.close();
      out.close();
    } catch (Exception e) {
      Log.error("FileProcessor "+inputfile+" => "+outputfile);
      Log.syserr(e.toString());
    }
  }

  /* Preprocess file with variables %HOME% etc.
   */
  public static void processHTML(String inputfile,String outputfile, Hashtable d) {
    try {
      FileInputStream in = TextFile.open(inputfile);
      FileOutputStream out = TextFile.create(outputfile);
      while (true) {
        String line = TextFile.readln(in);
        if (line == null)
          break;
        // Search first for variables.
        int p2;
        for (int p1 = line.indexOf("%");p1>=0;p1=p2) {
          p2 = line.indexOf("%",p1+1);
          // A gap of at most one character, as in "%A%" or "%%", ends replacement for the rest of
          // the line.
          if (p2 <= p1 + 2)
            break;
          String token = line.substring(p1+1,p2);
          // An unknown name is left in place and p1 moves to its closing %, which opens the next
          // candidate; names starting with OPT. become an empty string even when absent.
          if (!d.containsKey(token)) {
            if (token.indexOf("OPT.")!=0)
              continue;
          }
          String replacement = (String)d.get(token);
          if (replacement == null)
            replacement = "";
          String line1 = "";
          if (p1 > 0)
            line1 = line.substring(0,p1);
          String line2 = "";
          if (p2 + 1 < line.length())
            line2 = line.substring(p2+1);
          line = line1+replacement+line2;
          // the search goes on behind the replacement
          p2 = line.indexOf("%",p1+replacement.length());
        }
        // Now write back processed line
        TextFile.writeln(out,line);
      }

      TextFile.close(in);
      TextFile.close(out);
    } catch (Exception e) {
      Log.error("FileProcessor "+inputfile+" => "+outputfile);
      Log.syserr(e.toString());
    }
  }

}
