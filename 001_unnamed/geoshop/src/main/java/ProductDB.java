/*
 * Reads, saves and deletes product definitions kept as serialized .pro files in the configured
 * product directory, and expands parts of their parameters on load. getProduct deserializes one
 * file and swaps each model with topic "*" for the full model from ModelDB. It then calls
 * readProductSelectionFormats, which adds layout_def entries built from layout ITF files, and
 * fills choice and choice2 selection options from SQL queries run through JdbcProxy. getProducts
 * loads every .pro file but applies only the selection format expansion. getProduct, saveProduct
 * and deleteProduct first check that the resolved path lies inside the product directory.
 */
import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ProductDB
{

	public static void initialize()
	{
		Log.message("initializing ProductDB ...");
		Log.incNestLevel();
		// The returned vector is discarded, so at startup this call only loads and expands every
		// product and logs one message per file; fast boot skips it.
		if(!ConfigDB.fastBoot())
			getProducts(true);	
		Log.decNestLevel();
	}

	/**
	 * reads selection layouts (for products specified by param selection_formats) from layout itf files
	 * (if there are any) and inserts a layout_def entry holding scale, layout_scale, border_area
	 * and clip_area into the selection_formats list.
	 * this method can be called for all geoshop_products so it 
	 * searches for the parameter flag  'selection_formats' directly.
	 * @param p internal geoshop_product
	 * @return geoshop_product with expanded selection formats (if any have been found)
	 */
	private static IServerProduct readProductSelectionFormats(IServerProduct p)
	{
		try
		{
			// for each layout_itf: add layout_def
			String param = "selection_formats";
			if ( p.getParams().containsKey(param))
			{
				// check if param-value is a vector
				String type = p.getParams().get(param).getClass().getName().toUpperCase();
				
				// Only a value whose class name contains "vector" in any case is processed; any
				// other type leaves the product unchanged.
				if (type.indexOf("VECTOR") >= 0)
				{
					// get the formats vector
					java.util.Vector formats = (java.util.Vector) (p.getParams().get(param));
					
					// read the formats vector and expand selection-layouts if any
					if (formats != null)
					{
						boolean formats_expanded = false;
						// formats_new holds the same Hashtable objects as formats, and format.put
						// below changes them in place.
						java.util.Vector formats_new = new java.util.Vector(formats.size());
						Enumeration fse = formats.elements();
						while (fse.hasMoreElements())
						{
							boolean format_expanded = false;
							java.util.Hashtable format = (java.util.Hashtable) fse.nextElement();
							
							// read the format definition
							Enumeration fke = format.keys();
							while (fke.hasMoreElements())
							{
								String layoutkey = (String)fke.nextElement();
								// Only keys that begin exactly with "layout_itf," name a layout
								// file; the value is a path relative to the user dir.
								if ( layoutkey.indexOf("layout_itf,")== 0 )
								{
									java.util.Hashtable layout = new java.util.Hashtable(4); 
									// The defaults are empty strings, not null, so the four null
									// checks after the file is read always pass. A layout_def is
									// stored whenever the file opened, even if none of the tables
									// below were found.
									layout.put("scale", new String());
									layout.put("layout_scale", new String());
									layout.put("border_area", new String());
									layout.put("clip_area", new String());
									
									// layout_itf file
									String fname = ConfigDB.getUserDir()+"/"+(String)format.get(layoutkey);
									FileInputStream f = ITFUtil.open(fname);
									// If the file cannot be opened, no layout_def is added for
									// this key and the loop goes on to the next key.
									if(f == null) continue;
									// read and fill up layout definition; the file is closed
									// whatever happens
									try {
									while(true)
									{
										java.util.Hashtable o = ITFUtil.readObject(f);
										if(o == null) break;
										String label = (String)o.get("LABEL");
										// Only records labelled OBJE carry table data; all other
										// records are skipped.
										if(label == null || label.compareTo("OBJE") != 0) continue;
										String table = (String)o.get("TABLE");
										if(table == null) continue;
										if(table.compareTo("Plot") == 0)
										{
											// scale
											java.util.Vector values = (java.util.Vector)o.get("VALUES");
											// A Plot record must have exactly 7 values: index 5
											// becomes scale and index 6 becomes layout_scale, each
											// prefixed with "1:", so "500" gives "1:500".
											if(values != null && values.size() == 7)
											{	// 5 scale
												// 6 layout_scale
												String value = (String)values.elementAt(5);
												if(value != null)
													layout.put("scale", "1:"+new String(value));		
												// and layout_scale
												value = (String)values.elementAt(6);
												if(value != null)
													layout.put("layout_scale", "1:"+new String(value));
											}
										}
										else if(table.compareTo("Border_Flaeche_Geometrie") == 0)
										{
											// border_area of layout
									
											java.util.Vector values = (java.util.Vector)o.get("VALUES");
											// A border record must have exactly 2 values, and
											// index 1 holds the geometry string.
											if(values != null && values.size() == 2)
											{	// 1 geometry
												String value = (String)values.elementAt(1);
												if(value != null)
													layout.put("border_area", value);
										
											}
										}
										else if(table.compareTo("Clipp_Flaeche_Geometrie") == 0)
										{
											// clip_area of layout
									
											java.util.Vector values = (java.util.Vector)o.get("VALUES");
											if(values != null && values.size() == 2)
											{	// 1 geometry
												String value = (String)values.elementAt(1);
												if(value != null)
													layout.put("clip_area", value);
										
											}
										}
									}
									} finally {
									// Closing in finally releases the file even when reading
									// throws.
									ITFUtil.close(f);
									}
									
									// check if any informations found
									if(	layout.get("scale") != null && 
										layout.get("layout_scale") != null &&
										layout.get("border_area") != null &&
										layout.get("clip_area") != null
									)
									{
										// store the layout_definition
										layoutkey = "layout_def," + layoutkey.substring(layoutkey.indexOf(",")+1);
										// For example, key "layout_itf,A4" gives "layout_def,A4",
										// which is stored next to the original key.
										format.put(layoutkey,layout);
										format_expanded = true;
									}
								}
							
							} // for each key - value pair
								
							// The flag only records whether any format got a layout_def. Even
							// without it, the formats were changed in place.
							if (format_expanded) formats_expanded = true;
							formats_new.addElement(format);
						}
					
						// insert the new formats vector (if at least one format-definition has been expanded)
						if (formats_expanded)
						{
							// formats_new has the same elements as formats, in the same order.
							p.getParams().put(param, formats_new);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a list element that is not a Hashtable, is only logged. The
			// product is returned with whatever changes were already made in place.
			Log.error("reading params.selection_formats from product "+p.getName());
			Log.error(e.toString());
		}
		return p;
	}
	
    private static void expandChoiceFields(IServerProduct p)
    {
		Object o;
		o = p.getParams().get("selection_options");
		// Selection options given as a Vector are left unchanged; only the Hashtable form is
		// expanded.
		if ((o instanceof java.util.Vector))
		{
			return;
		}
		java.util.Hashtable selection_options = (java.util.Hashtable) o;
		if(selection_options == null) return;
		java.util.Hashtable new_selection_options = new Map(selection_options.size());
		Enumeration e = selection_options.keys();
		while(e.hasMoreElements())
		{
			String option_name = (String)e.nextElement();
			String option_value = (String)selection_options.get(option_name);
			// Only values that begin with "choice," and contain "select " are rewritten. All other
			// values are copied over unchanged.
			if (!option_value.startsWith("choice,"))
			{
				new_selection_options.put(option_name, option_value);
			}
			else if (option_value.indexOf("select ")<0)
			{
				new_selection_options.put(option_name, option_value);
			}
			else
			{
				// For example, "choice,a,b,select name from t" splits into the query "select name
				// from t" and the prefix "choice,a,b,". Each record then adds "," plus one column
				// value, giving "choice,a,b,,x,y". The -1 drops the comma that comes before
				// "select".
				String select = option_value.substring(option_value.indexOf("select "));
				option_value = option_value.substring(0,option_value.indexOf("select ")-1) + ",";
				// Each expanded option opens and closes its own JDBC connection with the
				// configured source and credentials.
				JdbcProxy db = new JdbcProxy();
				db.connect(ConfigDB.getJdbcSource(),ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());
				db.executeSelect(select);
				while (true)
				{
					Hashtable rec = db.readNextRecord();
					if (rec == null)
						break;
					// The first element of the record's enumeration is used, so the query is
					// expected to return one column.
					option_value = option_value + "," + (String) rec.elements().nextElement();
				}
				db.disconnect();
				new_selection_options.put(option_name, option_value);
			}
		}
		p.getParams().put("selection_options", new_selection_options);
    }

    private static void expandChoice2Fields(IServerProduct p)
    {
		Object o;
		o = p.getParams().get("selection_options");
		if ((o instanceof java.util.Vector))
		{
			return;
		}
		java.util.Hashtable selection_options = (java.util.Hashtable) o;
		if(selection_options == null) return;
		java.util.Hashtable new_selection_options = new Map(selection_options.size());
		Enumeration e = selection_options.keys();
		while(e.hasMoreElements())
		{
			String option_name = (String)e.nextElement();
			String option_value = (String)selection_options.get(option_name);
			if (!option_value.startsWith("choice2,"))
			{
				new_selection_options.put(option_name, option_value);
			}
			else if (option_value.indexOf("select ")<0)
			{
				new_selection_options.put(option_name, option_value);
			}
			else
			{
				String select = option_value.substring(option_value.indexOf("select "));
				option_value = option_value.substring(0,option_value.indexOf("select ")-1) + ",,";
				// For example, "select distinct id, name from t" lowercases to "distinct id, name
				// from t". Removing "distinct " leaves "id" as attr1 and "name" as attr2, the text
				// up to the next space.
				String attrs = select.substring(select.indexOf(" ")).toLowerCase().trim();
				if (attrs.startsWith("distinct"))
					attrs = attrs.substring(9);
				String attr1 = attrs.substring(0,attrs.indexOf(",")).trim();
				String attr2 = attrs.substring(attrs.indexOf(",")+1).trim();
				// attr2 ends at the first space, so a space must follow the second column name.
				attr2 = attr2.substring(0,attr2.indexOf(" ")).trim();
				JdbcProxy db = new JdbcProxy();
				db.connect(ConfigDB.getJdbcSource(),ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());
				db.executeSelect(select);
				while (true)
				{
					Hashtable rec = db.readNextRecord();
					if (rec == null)
						break;
					// Records are looked up by the lowercased column names, and each record adds
					// ",id,name" after the ",," prefix.
					option_value = option_value + "," + (String) rec.get(attr1) + "," + (String) rec.get(attr2);
				}
				db.disconnect();
				new_selection_options.put(option_name, option_value);
			}
		}
		p.getParams().put("selection_options", new_selection_options);
    }

	public static IServerProduct getProduct(String product)
	{
		String fname = ConfigDB.getProductDir()+"/"+product+".pro";
		// A product name such as "../x" resolves outside the product directory and is rejected
		// before any file is read.
		if(!isInProductDir(fname))
		{
			Log.error("product file not found "+fname);
			return null;
		}
		IServerProduct p = (IServerProduct)SerialInputStream.loadObject(fname);
		if(p == null)
		{
			Log.error("product file not found "+fname);
			return null;
		}
		// process wildcards
		java.util.Vector ms = p.getModels();
		java.util.Vector rm = new java.util.Vector(5); // remove models
		// Wildcard models are collected first and removed in a second loop, so removing them does
		// not shift the list while it is being scanned.
		for(int i=0; i<ms.size(); i++)
		{
			IServerModel m = (IServerModel)ms.elementAt(i);
			if(m.isTopic("*")) rm.add(m);
		}
		for(int j=0; j<rm.size(); j++)
		{
			IServerModel m = (IServerModel)rm.elementAt(j);
			p.removeModel(m.getModelName());
			// The full model replaces the wildcard one, but it keeps the display name set in the
			// product.
			IServerModel mm = ModelDB.getModel(m.getModelName());
			mm.setDisplayName(m.getDisplayName());
			p.addModel(mm);
		}

		// expand param selection_format
		p = readProductSelectionFormats(p);

		// The choice expansions and their database queries run only in getProduct, not in
		// getProducts.
		expandChoiceFields(p);
		expandChoice2Fields(p);

		return p;
	}
	
	/**
	 * Maps each service key to a service name: a String value is kept as is, and a Hashtable gives
	 * its "service" entry, or "download" if that entry is missing.
	 */
	public static java.util.Hashtable getServices(String product)
	{
		IServerProduct p = getProduct(product);
		if(p == null) return null;
		java.util.Hashtable h = p.getServices();
		java.util.Hashtable r = new java.util.Hashtable(h.size());
		Enumeration e = h.keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			Object val = h.get(key);
			if(val instanceof String)
			{
				r.put(key, val);
				continue;
			}
			java.util.Hashtable hh = (java.util.Hashtable)val;
			if(hh.get("service") == null)
				r.put(key, "download");
			else
				r.put(key, hh.get("service"));
		}
		return r;
	}

	public static Vector getProducts(boolean log)
	{
		Vector products = new Vector(10);
		File f = new File(ConfigDB.getProductDir());
		String[] prods = f.list();

		String fname = "";
		for(int i=0; i<prods.length; i++)
		{
			fname = ConfigDB.getProductDir()+"/"+prods[i];
			// Only files with the extension "pro" are loaded; other files in the directory are
			// ignored.
			if(FileUtil.getExtension(fname).compareTo("pro") == 0)
			{
				if(log) Log.message("loading "+prods[i]+" ...");
				IServerProduct p = (IServerProduct)SerialInputStream.loadObject(fname);				

				// read product parameter
				if(p != null)
				{
					// expand param selection_format
					p = readProductSelectionFormats(p);
				}

				// Files that fail to deserialize are left out of the result instead of stopping
				// the scan.
				if(p != null)
					products.addElement(p);
			}
		}	
		return products;
	}

	public static Vector getProducts()
	{
		return getProducts(false);
	}

	public static Vector getAllProductNames()
	{
		Vector products = getProducts();
		Vector product_names = new Vector(products.size());
		for(int i=0; i<products.size(); i++)
		{
			IServerProduct p = (IServerProduct)products.elementAt(i);
			// Products without a name are left out of the list.
			if(p.getName() != null)
				product_names.addElement(p.getName());
		}
		return product_names;
	}

	public static void saveProduct(IServerProduct p)
	{
		String fname = ConfigDB.getProductDir()+"/"+p.getName()+".pro";
		if(!isInProductDir(fname))
		{
			Log.error("invalid product file "+fname);
			return;
		}
		// The file name comes from the product's own name, so saving a renamed product writes a
		// new file and keeps the old one.
		SerialOutputStream.saveObject(fname, p);
	}

	public static void deleteProduct(String name)
	{
		String fname = ConfigDB.getProductDir()+"/"+name+".pro";
		if(!isInProductDir(fname))
		{
			Log.error("invalid product file "+fname);
			return;
		}
		FileUtil.deleteFile(fname);
	}

	private static boolean isInProductDir(String fname)
	{
		try
		{
			String base = new File(ConfigDB.getProductDir()).getCanonicalPath();
			String path = new File(fname).getCanonicalPath();
			// The trailing separator stops a sibling directory whose name merely starts with the
			// base name, such as "products2" for "products", from matching.
			if(!base.endsWith(File.separator))
				base = base + File.separator;
			return path.startsWith(base);
		}
		catch(IOException e)
		{
			// A path that cannot be canonicalized is treated as outside the directory.
			return false;
		}
	}
}
