import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FormatDB {

  private static boolean verify(Hashtable formatm, String fname) {
    // Verify format definition.
    if (formatm.get("extension")==null) {
      Log.error("extension unknown in format file "+fname);
      return false;
    }
    if (formatm.get("on_upload")==null) {
      Log.error("on_upload unknown in format file "+fname);
      return false;
    }
    Vector onupload = (Vector)formatm.get("on_upload");
    for (int j=0;j<onupload.size();j++) {
      Hashtable h = (Hashtable)onupload.elementAt(j);
      if (h.get("service")==null) {
        Log.error("service unknown in format file "+fname);
        return false;
      }
    }
    return true;
  }

  /**
   * Loads and checks format files.
   */
  public static void initialize() {
    String formatDir = ConfigDB.getFormatDir();
    File f = new File(formatDir);
    String formats[] = f.list();
    boolean itf_loaded = false;
    // loop through files
    for (int i=0; i<formats.length; i++) {
      String fname = formatDir+"/"+formats[i];
      if (FileUtil.getExtension(fname).compareTo("frm")==0) {
        // get format from format file name.
        Hashtable formatm = getFormat(FileUtil.getFileName(formats[i]));
        if (formatm!=null) {
          String extension = (String)formatm.get("extension");
          if (extension!=null) {
            if (extension.toLowerCase().equals("itf"))
              itf_loaded = true;
            Log.message("upload of "+extension+" format enabled.");
          }
        }
      }
    }
    if (!itf_loaded) {
      getFormat("itf");
      Log.message("upload of itf format enabled.");
    }
  }

  /* Get format or create new format definition from file.
   */
  public static Hashtable getFormat(String format) {
    String fname = ConfigDB.getFormatDir()+"/"+format+".frm";
    Hashtable formatm = (Hashtable)SerialInputStream.loadObject(fname);
    if (formatm==null) {
      // Convert plain-text format file.
      String extension,service;
      if (format.equals("itf")) {
        extension = "itf";
        service = "il2geo";
      } else {
        FileInputStream fi = TextFile.open(fname);
        if (fi==null)
          return null;
        extension = TextFile.readln(fi).toLowerCase();
        service = TextFile.readln(fi);
        TextFile.close(fi);
      }
      // Create data from plain-text format file.
      formatm = new Map(2);
      formatm.put("extension",extension);
      Vector srvs = new Vector(1);
      Hashtable srv = new Hashtable(1);
      srv.put("service",service);
      srvs.addElement(srv);
      formatm.put("on_upload",srvs);
      // Save converted file.
      SerialOutputStream.saveObject(fname,formatm);
    }
    if (verify(formatm,fname)) {
      return formatm;
    }
    return null;
  }

  /**
   * Returns list of Hashtables with service-options,
   * matching user and file information and a specified phase.
   * @param format format-extension, e.g. dxf.
   * @param phase pre_upload, on_upload or post_upload.
   * @param user username
   * @param fname filename of file that has been uploaded
   * @param model modelname to create
   * @return list of Hashtables or NULL if nothing found
   */
  public static Vector getJobOptions(String format, String phase, String user, String fname, String model) {
    Hashtable formatm = getFormat(format);
    if (formatm==null)
      return null;
    Vector ph = (Vector)formatm.get(phase);
    if (ph==null)
      return null;
    // Get user object.
    IServerUser u = UserDB.getUser(user);
    if (u==null)
      return null;
    // Loop through phase and check if service-option-definition matches.
    Vector r = new Vector(10);
    for (int i=0;i<ph.size();i++) {
      Hashtable h = (Hashtable)ph.elementAt(i);
      String service = (String)h.get("service");
      if (service==null)
        continue;
      String user_filter = (String)h.get("user_filter");
      // check if the user matches the user filter
      if (user_filter==null || StringUtil.matchesWithWildcards(user.toLowerCase(),user_filter.toLowerCase())) {
        // User or no user filter defined
        String file_filter = (String)h.get("file_filter");
        if (file_filter != null) {
          if (u.getPrefix()!=null && fname.startsWith(u.getPrefix().toLowerCase())) {
            // Delete user prefix. e.g. RS_.
            fname= fname.substring(u.getPrefix().length());
          }
          // check if the file matches the file filter
          if (!StringUtil.matchesWithWildcards(FileUtil.getFileName(fname),file_filter.toLowerCase())) {
            continue;
          }
        }
        // Check if the model filter matches the model name
        String model_filter = (String)h.get("model_filter");
        if (model_filter==null || model==null || StringUtil.matchesWithWildcards(model,model_filter)) {
          // no Model filter defined or Model filter matched.
          r.addElement(h);
        }
      }
    }
    if (r.size()==0)
      return null;
    return r;
  }

  /* Determine phase in format definition.
   */
  private static String getPhase(Hashtable formatm) {
    String phase = "pre_upload";
    Vector ph = (Vector)formatm.get(phase);
    if (ph==null || ph.size()==0) {
      phase = "on_upload";
      ph = (Vector)formatm.get(phase);
      if (ph==null || ph.size()==0) {
        phase = "post_upload";
        ph = (Vector)formatm.get(phase);
        if (ph==null || ph.size()==0) {
          return null;
        }
      }
    }
    return phase;
  }

  /**
   * Removes not matching service-options from format-definition.<br>
   * Only the first non-empty phase is filtered. If nothing in it matches,
   * the phase is removed and the next phase is filtered.<br>
   * In the pre_upload and on_upload phase all service-options following
   * the first match are kept as well.
   * @param formatm format-definition as hashtable
   * @param user username requesting the service
   * @param fname filename to be uploaded
   * @param model modelname the service will be applied to
   * @param return_options client options; keys starting with return_ are
   *                       matched against the corresponding _filter entries
   * @return filtered format-definition or NULL if nothing matches
   */
  public static Hashtable filterFormat(Hashtable formatm, String user, String fname, String model, Hashtable return_options) {

    // Get user object.
    IServerUser u = UserDB.getUser(user);
    if (u==null)
      return null;
    // search für phase
    String phase = getPhase(formatm);
    if (phase==null)
      return null;
    Vector ph = (Vector)formatm.get(phase);
    // Loop through phase and check if service-option-definition matches.
    Vector r = new Vector(10);
    for (int i=0;i<ph.size();i++) {
      Hashtable h = (Hashtable)ph.elementAt(i);
      String service = (String)h.get("service");
      if (service==null)
        continue;

      String portal_filter=(String)h.get("portal_filter");
      // check if the appli_name matches the portal filter
      if (!(portal_filter==null || StringUtil.matchesWithWildcards(GeoShopServer.app.getOptionNVL("AppServer","APPLI_NAME",""),portal_filter)))
        continue;

      String user_filter = (String)h.get("user_filter");
      // check if the user matches the user filter
      if (user_filter==null || StringUtil.matchesWithWildcards(user.toLowerCase(),user_filter.toLowerCase())) {
        // User or no user filter defined
        String file_filter = (String)h.get("file_filter");
        if (file_filter != null) {
          if (u.getPrefix()!=null && fname.startsWith(u.getPrefix().toLowerCase())) {
            // Delete user prefix. e.g. RS_.
            fname= fname.substring(u.getPrefix().length());
          }
          // check if the file matches the file filter
          if (!StringUtil.matchesWithWildcards(FileUtil.getFileName(fname),file_filter.toLowerCase())) {
            continue;
          }
        }
        // Check if the model filter matches the model name
        String model_filter = (String)h.get("model_filter");
        if (model_filter==null || model==null || StringUtil.matchesWithWildcards(model,model_filter)) {
          // no Model filter defined or Model filter matched.
          // check if all return-options-filters of the client are matching the definition
          boolean return_matched=true;
          Enumeration e = return_options.keys();
          while(e.hasMoreElements()) {
            String key=(String)e.nextElement();

            if (!key.startsWith("return_"))
              continue;
            String value=(String)return_options.get(key);
            String option_filter_value=(String)h.get(key.substring(7)+"_filter");

            if (option_filter_value!=null && !StringUtil.matchesWithWildcards(value,option_filter_value)) {
              return_matched=false;
              break;
            }
          }

          // if no unmatched return-option was found
          if (return_matched) {
            r.addElement(h);
            if (phase.equals("post_upload"))
              continue;
            // Beim pre- und on_upload müssen alle folgenden
            // Dienste der Phase mit dazu.
            for (int j=i+1;j<ph.size();j++) {
              r.addElement(ph.elementAt(j));
            }
            break;
          }
        }
      }
    }
    if (r.size()==0) {
      formatm.remove(phase);
      if (phase.equals("pre_upload"))
        return filterFormat(formatm,user,fname,model,return_options);
      else if (phase.equals("on_upload"))
        return filterFormat(formatm,user,fname,model,return_options);
      else
        return null;
    }
    formatm.put(phase,r);
    return formatm;
  }

  public static Hashtable getFirstServiceOptions(Hashtable formatm) {
    if (formatm==null)
      return new Hashtable(0);
    String phase = getPhase(formatm);
    if (phase==null)
      return new Hashtable(0);
    Vector opts = (Vector)formatm.get(phase);
    if (opts.size()==0)
      return new Hashtable(0);
    return (Hashtable)opts.elementAt(0);
  }

  public static String getFirstService(Hashtable formatm) {
    Hashtable h = getFirstServiceOptions(formatm);
    if (h==null)
      return null;
    else
      return (String)h.get("service");
  }

  public static void removeFirstServiceOptions(Hashtable formatm) {
    String phase = getPhase(formatm);
    if (phase==null)
      return;
    Vector options = (Vector)formatm.get(phase);
    options.removeElementAt(0);
    if (options.size()==0) {
      // Remove Phase from Format-Definition.
      formatm.remove(phase);
    }
  }

  public static Vector getFormats() {
    String formatDir = ConfigDB.getFormatDir();
    File f = new File(formatDir);
    String formats[] = f.list();
    Vector results = new Vector(formats.length);
    // loop through files
    for (int i=0; i<formats.length; i++) {
      String fname = formatDir+"/"+formats[i];
      if (FileUtil.getExtension(fname).compareTo("frm")==0) {
        Hashtable formatm = getFormat(FileUtil.getFileName(formats[i]));
        results.add(formatm);
      }
    }
    return results;
  }

  public static void saveFormat(Hashtable format) {
    // Overwrite format definition.
    String extension = (String)format.get("extension");
    if (extension != null) {
      SerialOutputStream.saveObject(ConfigDB.getFormatDir()+"/"+extension+".frm",format);
    }
  }

  public static void deleteFormat(String extension) {
    FileUtil.deleteFile(ConfigDB.getFormatDir()+"/"+extension+".frm");
  }


}
