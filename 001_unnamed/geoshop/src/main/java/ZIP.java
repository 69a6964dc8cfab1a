/*
 * Compresses and extracts files by running external tools from the bin directory synchronously and
 * returning SysUtil's success flag.
 */
import ch.tormelia.appserver.util.SysUtil;

public class ZIP {

  //
  // zip data
  //
  public static boolean zip(String input, String output) {
    FileUtil.deleteFile(output);
    // The old archive is deleted first; ZIP "infozip", in any case, selects infozip, and any other
    // value or none selects pkzip25.
    if (ConfigDB.getOptionNVL("ZIP", "pkzip").toLowerCase().equals("infozip")) {
      return SysUtil.execSync(ConfigDB.getBinDir() + "/infozip.exe -q -j " + output + " " + input + " >nul 2>nul");
    } else {
      return SysUtil.execSync(ConfigDB.getBinDir() + "/pkzip25 -add -silent " + output + " " + input);
    }
  }

  //
  // unzip data
  //
  public static boolean unzip(String input, String outputdir) {
    return SysUtil.execSync(ConfigDB.getBinDir() + "/unzip -qq -o -j " + input + " -d " + outputdir + " >nul 2>nul");
  }
}
