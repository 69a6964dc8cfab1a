/*
 * Archives and extracts files by running command-line tools from the configured bin directory,
 * returning whatever SysUtil.execSync reports.
 */
package ch.tormelia.appserver.util;

public class ZIP
{

  public static boolean zip( String input, String output )
  {
    return( SysUtil.execSync( ConfigDB.getBinDir() + "/pkzip25 -add -silent " + output + " " + input ) );
  }

  public static boolean unzip( String input, String outputdir )
  {
    // -o overwrites existing files without prompting, and -qq suppresses unzip's output.
    return( SysUtil.execSync( ConfigDB.getBinDir() + "/unzip -qq -o " + input + " -d " + outputdir ) );
  }
  
}
