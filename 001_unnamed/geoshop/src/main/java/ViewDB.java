import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// ViewDB reads View Data periodically to improve system response
//
public class ViewDB implements Runnable {
  private static Hashtable views = new Hashtable();

  //
  // initialize ViewDB thread
  //
  public static void initialize() {
    Log.message("initializing ViewDB ...");
    Log.incNestLevel();
    Thread t = new Thread(new ViewDB());
    t.start();
    Log.decNestLevel();
  }

  //
  // get view from View DB or cache
  //
  public static Hashtable getView(String view_name) {
    if (view_name == null) { return null; }
    Hashtable view = (Hashtable)views.get(view_name);
    if (ConfigDB.cacheViews() && view != null) {
      return (Hashtable)views.get(view_name);
    }
    String fname = ConfigDB.getViewsDir() + "/" + view_name + ".vi";
    view = (Hashtable)SerialInputStream.loadObject(fname);
    if (view != null) {
      views.put(view_name, view);
    }
    return view;
  }

  //
  // save view to view DB
  //
  public static void saveView(Hashtable view) {
    String name = (String)view.get("name");
    if (name == null) { return; }
    String fname = ConfigDB.getViewsDir() + "/" + name + ".vi";
    SerialOutputStream.saveObject(fname, view);
    views.put(name, view);
  }

  //
  // delete view from DB
  //
  public static void deleteView(String name) {
    String fname = ConfigDB.getViewsDir() + "/" + name + ".vi";
    FileUtil.deleteFile(fname);
    views.remove(name);
  }

  //
  // ViewDB thread
  //
  @Override
  public void run() {
    while (true) {
      try {
        if (ConfigDB.cacheViews()) {
          File f = new File(ConfigDB.getViewsDir());
          String[] vs = f.list();
          String fname = "";
          //
          // update local Views cache
          //
          int vcount = 0;
          for (int i = 0; i < vs.length; i++) {
            fname = ConfigDB.getViewsDir() + "/" + vs[i];
            if (FileUtil.getExtension(fname).compareTo("vi") == 0) {
              // load view into cache, anew from its file
              String view_name = vs[i].substring(0, vs[i].length() - 3);
              views.remove(view_name);
              getView(view_name);
              vcount++;
            }
          }
          Log.message("" + vcount + " views cached.");
        }
        // sleep
        Thread.sleep(ConfigDB.getViewDBInterval() * 1000); // seconds
      } catch (InterruptedException ie) {
        return;
      } catch (Exception e) {
        Log.error("ViewDB exception " + e);
      }
    }
  }

  //
  // expand layers from view definitions (recursive)
  //
  private static Vector expandViewLayersSub(Hashtable all_views, Vector layers, Hashtable parent_layer, double area) {
    Vector expanded_layers = new Vector(layers.size() + 10);
    for (int i = 0; i < layers.size(); i++) {
      // convert layer name to base layer name
      Hashtable layer = (Hashtable)layers.elementAt(i);
      String layer_name = (String)layer.get("name");
      int coloni = layer_name.indexOf(":");
      if (coloni > 0) { layer_name = layer_name.substring(0, coloni); }
      // layer must be expanded
      double min;
      if (layer.get("min_range") != null &&
          (min = ((Double)layer.get("min_range")).doubleValue()) > area) 
        { continue; }
      if (layer.get("max_range") != null) {
        double max = ((Double)layer.get("max_range")).doubleValue();
        if (max < area) { continue; }
      }
      // set layer parameters from parent layer
      if (parent_layer != null) {
        // a copy, so that the cached sub-view keeps its own settings
        layer = (Hashtable)layer.clone();
        if (parent_layer.get("alpha") != null) { layer.put("alpha", parent_layer.get("alpha")); } 
        if (parent_layer.get("quality") != null) { layer.put("quality", parent_layer.get("quality")); }
        if (parent_layer.get("color") != null) { layer.put("color", parent_layer.get("color")); }
        if (parent_layer.get("width") != null) { layer.put("width", parent_layer.get("width")); }
        if (parent_layer.get("lstyle") != null) { layer.put("lstyle", parent_layer.get("lstyle")); }
      }
      // is this layer defined as a directory ?
      File ldir = new File(ConfigDB.getLayersDir() + "/" + layer_name);
      if (ldir.isDirectory()) {
        expanded_layers.add(0, layer);
      // is this layer defined as a view ?
      } else if (all_views.get(layer_name) == null) {
        // get sub view as a Hashtable from View DB & avoid circular references
        Hashtable view = getView(layer_name);
        if (view != null && view.get("layers") != null) {
          // get layers recursively
          all_views.put(layer_name, view);
          Vector expanded_view_layers = 
            expandViewLayersSub(all_views, (Vector)view.get("layers"), layer, area);
          for (int j = (expanded_view_layers.size()-1); j >= 0; j--) {
            Hashtable view_layer = (Hashtable)expanded_view_layers.elementAt(j);
            expanded_layers.add(0, view_layer);
          }
        }
      // if this layer is defined neither as a directory nor as a view => ignore this layer
      }
    }
    return expanded_layers;
  }
  //
  // expand layers from view definitions (initial call)
  //
  public static Vector expandViewLayers(IServerSelection sel) {
    // initialize layers
    Hashtable all_views = new Hashtable();
    Hashtable view = getView(sel.getView());
    if (view != null) { all_views.put(sel.getView(), view); }
    Vector layer_names = sel.getParams();
    Vector layers = new Vector();
    for (int i = 0; i < layer_names.size(); i++) {
      // convert layer name to base layer name
      String layer_name = (String)layer_names.elementAt(i);
      int coloni = layer_name.indexOf(":");
      if (coloni > 0) { layer_name = layer_name.substring(0, coloni); }
      // skip empty layers
      if (layer_name.equals("none")) { continue; }
      // build layers vector
      if (view == null) { // create a fake layer entry
        Hashtable layer = new Hashtable();
        layer.put("name", layer_names.elementAt(i));
        layers.add(0, layer);      
      } else { // get layer from view
        Vector view_layers = (Vector)view.get("layers");
        if (view_layers == null) { continue; }
        for (int j = 0; j < view_layers.size(); j++) {
          Hashtable view_layer = (Hashtable)view_layers.elementAt(j);
          String view_layer_name = (String)view_layer.get("name");
          // convert view layer name to base layer name
          int colonj = view_layer_name.indexOf(":");
          if (colonj > 0) { view_layer_name = view_layer_name.substring(0, colonj); }
          // try to find the selected layer in the view
          if (view_layer_name.equals(layer_name)) {
            // reuse parameter of the layer defined in the view
            layers.add(0, view_layers.elementAt(j));
            break;
          }
        }
      }
    }
    // expand the layer names
    Vector expanded_layers =
      expandViewLayersSub(all_views, layers, null, sel.getArea());
    // rebuild selection
    layer_names = new Vector(expanded_layers.size());
    for (int i = 0; i < expanded_layers.size(); i++) {
      Hashtable layer = (Hashtable)expanded_layers.elementAt(i);
      layer_names.add(layer.get("name"));
    }
    sel.setParams(layer_names);
    return expanded_layers;
  }

  //
  // get list of active layers from view definition
  //   apply min_range/max_range filter
  //
  private static Vector getLayers(Hashtable view, double area, boolean ignore_state) {
    if (view == null) { return new Vector(0); }
    Vector ls = (Vector)view.get("layers");
    if (ls == null) { return new Vector(0); }
    Vector layers = new Vector(10);
    for (int i = 0; i < ls.size(); i++) {
      Hashtable l = (Hashtable)ls.elementAt(i);
      String name = (String)l.get("name");
      if (name == null) { continue; }
      Double min_range = (Double)l.get("min_range");
      if (min_range != null && area < min_range.doubleValue()) { continue; }
      Double max_range = (Double)l.get("max_range");
      if (max_range != null && area >= max_range.doubleValue()) { continue; }
      //
      // apply "state" parameter
      //
      if (!ignore_state) {
        String state = (String)l.get("state");
        if (state != null && state.equals("off")) { continue; }
      }
      layers.insertElementAt(name, 0);
    }
    return layers;
  }

  //
  // get list of active layers
  //
  public static Vector getfilteredLayers(IServerUser u, String view, String layers, double minX, double minY, double maxX, double maxY) {
    // get list of all active views and subviews based on user and view/layers
    Vector views = u.getViews();
    // add views from layers
    Vector scanned_views = new Vector(views.size());
    boolean scan = true;
    while (scan) {
      scan = false;
      for (int i = 0; i < views.size(); i++) {
        String vi = (String)views.elementAt(i);
        if (scanned_views.contains(vi)) { continue; }
        scanned_views.addElement(vi);
        Hashtable v = getView(vi);
        if (v == null) { continue; }
        Vector ls = (Vector)v.get("layers");
        if (ls == null) { continue; }
        for (int j = 0; j < ls.size(); j++) {
          Hashtable l = (Hashtable)ls.elementAt(j);
          String lname = (String)l.get("name");
          if (lname == null) { continue; }
          int coloni = lname.indexOf(":");
          if (coloni > 0) { lname = lname.substring(0, coloni); }
          Hashtable lv = getView(lname);
          if (lv == null) { continue; }
          if (!scanned_views.contains(lname)) {
            views.addElement(lname);
            scan = true;
          }
        }
      }
    }
    
    // check views
    Vector checked_views = new Vector(views.size());
    for (int i = 0; i < views.size(); i++) {
      String vi = (String)views.elementAt(i);
      Hashtable v = getView(vi);
      if (v != null) { checked_views.addElement(v); }
    }
    if (checked_views.size() == 0) {
      Log.error("user " + u.getName() + " has no valid view");
      return new Vector(0);
    }

    // get the list of all possible layer names
    Hashtable possible_layers = new Hashtable(10);
    for (int i = 0; i < checked_views.size(); i++) {
      Hashtable v = (Hashtable)checked_views.elementAt(i);
      possible_layers.put(v.get("name"), "on");
      Vector ls = getLayers(v, 
        Math.abs(maxX - minX) * 
          Math.abs(maxY - minY), true);
      for (int j = 0; j < ls.size(); j++) {
        possible_layers.put(ls.elementAt(j), "on");
      }
    }

    // pick up layers from user and filter them by scale
    Vector selected_layers = null;
    if (layers != null) {
      selected_layers = StringUtil.toVector(layers);
    } else
    if (view != null) {
      Hashtable v = getView(view); // get layers of an alternate view selection
      if (v == null) { return new Vector(0); }
      selected_layers = 
        getLayers(v, 
          Math.abs(maxX - minX) * 
            Math.abs(maxY - minY), false);
    } else {
      Hashtable v = (Hashtable)checked_views.elementAt(0);
      selected_layers = 
        getLayers(v, 
          Math.abs(maxX - minX) * 
            Math.abs(maxY - minY), false);
    }
    
    // return empty selection
    if (selected_layers.size() == 0) { return new Vector(0); }
    
    // filter out layers that did not exist in the views
    Vector filtered_layers = new Vector(selected_layers.size());
    for (int i = 0; i < selected_layers.size(); i++) {
      String lname = (String)selected_layers.elementAt(i);
      int coloni = lname.indexOf(":");
      if (coloni > 0) { lname = lname.substring(0, coloni); }
      if (possible_layers.get(lname) != null) {
        filtered_layers.addElement(selected_layers.elementAt(i));
      }
    }
    
    // ok, finished!
    return filtered_layers;
  }

  //
  // get all base layer names from layersDir
  //
  public static Vector getAllLayerNames() {
    String dir = ConfigDB.getLayersDir();
    File d = new File(dir);
    String[] layers = d.list();
    if (layers == null) { return new Vector(0); }
    Vector results = new Vector(layers.length);
    for (int i = 0; i < layers.length; i++) {
      File f = new File(dir, layers[i]);
      if (f.isDirectory()) { results.add(layers[i]); }
    }
    return results;
  }

  //
  // get list of layers from view based on local viewDB
  //
  public static Vector getOldView(String view) {
    Vector result = new Vector(5);
    Hashtable h = getView(view);
    if (h == null) { return result; }
    Vector l = (Vector)h.get("layers");
    if (l == null) { return result; }
    Enumeration e = l.elements();
    while (e.hasMoreElements()) {
      Hashtable ll = (Hashtable)e.nextElement();
      result.add(ll.get("name"));
    }
    return result;
  }

  //
  // get all View Data
  //
  public static Vector getViews(boolean log) {
   Vector all_views = new Vector(10);
   Enumeration e = views.keys();
   while (e.hasMoreElements()) {
     String view_name = (String)e.nextElement();
     Hashtable view = (Hashtable)views.get(view_name);
     all_views.add(view);
   }
   return all_views;
  }
  public static Vector getAllViewNames() {
    Vector views = getViews(false);
    Vector view_names = new Vector(views.size());
    for (int i = 0; i < views.size(); i++) {
      Hashtable v = (Hashtable)views.elementAt(i);
      String name = (String)v.get("name");
      if (name != null) {
        view_names.addElement(name);
      }
    }
    return view_names;
  }
  public static Vector getViews() {
    return getViews(false);
  }
}
