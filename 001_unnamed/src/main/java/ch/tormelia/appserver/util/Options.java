/*
 * Keeps configuration as a Hashtable of Hashtables, from module name to a table of option name and
 * value, serialized to one file. loadOptions reads the file, or reuses the last table loaded in
 * the process when reading yields null. Reads fall back from the module section to the "AppServer"
 * section. setOption changes a value and writes the file at once, while setOptionNoSave leaves
 * writing to a later saveOptions.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;

public class Options 
{	
	/**
	 * Static, so instances created by loadOptions share the same table object and see each other's
	 * edits until setOptions replaces one instance's table.
	 */
	private static Hashtable cashedOptions = new Hashtable(10);
	private Hashtable options = new Hashtable(20); // a hashtable of hashtables
	private String optfile; // the filename where the options are stored
	
	
	private Options()
	{
	}
	
	
	public static Options loadOptions(String optfile)
	{
		Options opts = new Options();
		opts.optfile = optfile;
		Hashtable loadedOptions = (Hashtable)SerialInputStream.loadObject(opts.optfile);
		if (loadedOptions != null)
			cashedOptions = loadedOptions;
		opts.options = cashedOptions;
		return opts;
	}
	
	
	public void setOptions(Hashtable options)
	{
		this.options = options;
		saveOptions();
	}
	
	
	/**
	 * A null or empty module means "AppServer". A missing module section returns null without
	 * fallback, while a present section lacking the option falls back: "Mail"/"HOST" without HOST
	 * in Mail returns AppServer's HOST.
	 */
	public String getOption(String module, String option)
	{
		if (options == null) return null;
		if (module == null || module.equals("")) return getOption("AppServer", option);
		if (module.equals("AppServer"))
		{
			Hashtable m = (Hashtable)options.get("AppServer");
			if (m == null) return null;
			return (String)m.get(option);
		}
		
		// first try the module specific configuration
		Hashtable m = (Hashtable)options.get(module);
		if (m == null) return null;
		String value = (String)m.get(option);
		
		// if not found, try the global configuration
		if (value == null) return getOption("AppServer", option);
		return value;
	}
	
	
	/**
	 * Returns nvl when the option is absent everywhere, but null when no table is loaded.
	 */
	public String getOptionNVL(String module, String option, String nvl)
	{
		if (options == null) return null;
		String opt = getOption(module, option);
		if (opt == null) return nvl;
		return opt;
	}
	
	
	public Hashtable getOptions()
	{
		return options;
	}
	
	
	/**
	 * Builds a new table, global values first, then module values overwriting the same keys:
	 * global PORT=80 and module PORT=8080 give PORT=8080.
	 */
	public Hashtable getOptions(String module)
	{
		Hashtable global_opts = (Hashtable)options.get("AppServer");
		Hashtable local_opts = (Hashtable)options.get(module);
		Hashtable opts = new Hashtable(30);
		
		if (global_opts != null)
		{
			Enumeration e = global_opts.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				opts.put(key, global_opts.get(key));
			}
		}
		
		if (local_opts != null)
		{
			Enumeration e = local_opts.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				opts.put(key, local_opts.get(key));
			}
		}
		
		return opts;
	}
	
	
	public Hashtable getLocalOptions(String module)
	{
		Hashtable local_opts = (Hashtable)options.get(module);
		Hashtable opts = new Hashtable(30);
		
		if (local_opts != null)
		{
			Enumeration e = local_opts.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				opts.put(key, local_opts.get(key));
			}
		}
		
		return opts;
	}
	
	
	/**
	 * Compares against the effective value, global fallback included, so setting a module value
	 * equal to the global one stores nothing and returns false. An empty trimmed value removes the
	 * option; a missing section is not created and gives false.
	 */
	public boolean setOptionNoSave(String module, String option, String value)
	{
		String val = value.trim();
		String old = getOption(module, option);
		if (old != null && old.trim().equals(val)) return false;
		
		Hashtable h;
		if (module == null) h = (Hashtable)options.get("AppServer");
		else if (module.equals("")) h = (Hashtable)options.get("AppServer");
		else h = (Hashtable)options.get(module);
		if (h == null) return false;
		if (val.compareTo("") == 0)
			h.remove(option);
		else
			h.put(option, val);
		
		return true;
	}
	
	
	/**
	 * Writes the file only when setOptionNoSave reports a change.
	 */
	public void setOption(String module, String option, String value)
	{
		if (setOptionNoSave(module, option, value))
			saveOptions();
	}
	
	
	public void saveOptions()
	{
		SerialOutputStream.saveObject(optfile, options);
	}
}
