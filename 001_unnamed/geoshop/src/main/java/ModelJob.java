/*
 * A job that installs an uploaded model file. execute parses the file to get the model name,
 * checks the install_model privilege and that the name resolves inside the model, pool and meta
 * directories, registers the model with DataIndex and ModelDB, creates its data and meta
 * directories and finally generates per-model scripts. A generator runs for each il2* system
 * script directory that has a matching user script directory and no <model>.cfg there yet. Only
 * the input file name is serialized.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;

public class ModelJob extends Job {
	private String inputfile = ""; // input ili file
	private String model = "";

	public ModelJob(String user, String inputdir, String inputfile,
			String fname) {
		create(user);
		this.inputfile = fname;
		setInfo("installation of model file " + fname);
		moveToTempDir(inputdir, inputfile, fname);
	}

	/**
	 * Both paths are made canonical so that .. and separators are resolved; the result is true
	 * only for a direct child of dir. Example: dir /m and name x.ili give /m/x.ili with parent /m,
	 * so true; name ../x.ili resolves to /x.ili, whose parent is /, so false.
	 */
	private static boolean isEntryOf(String dir, String name) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(dir, name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	private int generateScripts(String model) {
		// generate model scripts via the generator scripts of the il2* script dirs
		String[] dirs = new File(ConfigDB.getSystemDir() + "/script").list();
		for (int i = 0; i < dirs.length; i++) {
			// The prefix is matched case-insensitively.
			if(dirs[i].toLowerCase().startsWith("il2")) {
				String user_dir = ConfigDB.getUserDir()+"/script/"+dirs[i];
                if(!FileUtil.directoryExists(user_dir))
                    continue; 
                appendToLog("");
                appendToLog("##############################################################################");
                appendToLog("");
                // The whole path is lower-cased, e.g. user_dir /u/script/il2Dxf with model Roads
                // gives /u/script/il2dxf/roads.cfg; an existing script is never overwritten.
                String output_script = (user_dir+"/"+model+".cfg").toLowerCase();
                if(FileUtil.fileExists(output_script)) {
                    appendToLog("script "+output_script+" already exists!");
                    appendToLog("not generated.");
                } else {
                    // The generator is named after its directory plus gen.cfg, also in lower case.
                    String generator_script = (
                            ConfigDB.getSystemDir()+
                            "/script/"+
                            dirs[i]+
                            "/"+dirs[i]+"gen.cfg").toLowerCase();
                    if(FileUtil.fileExists(generator_script)) {
                        Log.message("calling generator script "+generator_script+" for model "+model);
                        // The ICS options point the generator at the script, the user, temp and
                        // upload directories, this job's id and model, and append its output to
                        // this job's log file.
                        ICS ics = new ICS();
                        ics.setOpt("geoshop", "");
                        ics.setOpt("script", generator_script);
                        ics.setOpt("ics_dir", ConfigDB.getUserDir());
                        ics.setOpt("temp_dir",getTempDir());
                        ics.setOpt("upload_dir",ConfigDB.getUploadDir(getUser()));
                        ics.setOpt("job", ""+getId());
                        ics.setOpt("model", model);
                        ics.setOpt("append_log", "");
                        ics.setOpt("log", ConfigDB.getJobLogDir()+"/"+getId()+".log");
                        // The first failing generator makes the job return -1; output from
                        // generators that already ran stays in place.
                        if(!ics.run())
                            return -1;
                    }
                }
			}
		}
		// Also returns 0 when no generator applies.
		return 0;
	}
	
	public int execute() {
		String poolDir = ConfigDB.getPoolDir();
		String metaDir = ConfigDB.getMetaDir();
		String modelDir = ConfigDB.getModelDir();

        IServerModel m = ILIComp.parse(getTempDir() + "/" + inputfile);
		if (m == null) {
			Log.error("invalid model file " + inputfile, this);
			return -1;
		}
		// The model name comes from the parsed content, not from the uploaded file name, so it is
		// validated below.
		model = m.getModelName();

        if (!hasPrivilege("install_model")) {
            Log.security("user " + getUser()
                    + " has no privilege to install models", this);
            return -1;
        }
        
        // The name is checked before anything is written, so a name such as ../x cannot place
        // files outside the three directories.
        if (!isEntryOf(modelDir, model + ".ili") || !isEntryOf(poolDir, model)
                || !isEntryOf(metaDir, model)) {
            Log.error("invalid model name " + model, this);
            return -1;
        }

        DataIndex.addModel(model, false);

		String org = getTempDir() + "/" + inputfile;
		String dest = modelDir + "/" + model + ".ili";
		FileUtil.copyFile(org, dest);
		// ModelDB replaces any loaded model of the same name with the newly copied file.
		ModelDB.addModel(dest);
		appendToLog("model copied to directory models.");

		File f = null;

		f = new File(poolDir + "/" + model);
		// mkdir results are not checked; an existing directory is left as it is.
		f.mkdir();
		appendToLog("data directory created.");

		f = new File(metaDir + "/" + model);
		f.mkdir();
		appendToLog("meta directory created.");

		return generateScripts(model);
	}

	public void stop() {
		setState(1);
	}

	//		
	// serializable
	//
	public ModelJob() {}

	public void jobWriteTo(SerialOutputStream o) {
		// model is not saved; execute derives it again from the file.
		o.write2("input", inputfile);

	}

	public void jobReadFrom(SerialInputStream i) {
		while (true) {
			String t = i.readNextToken();
			if (t == null || t.compareTo("}") == 0)
				break;
			else if (t.compareTo("input") == 0)
				inputfile = (String) i.read();
		}
	}

}
