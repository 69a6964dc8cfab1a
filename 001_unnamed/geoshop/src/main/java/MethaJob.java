/*
 * A job that copies an uploaded document into the model directory, provided a model with the same
 * base name is installed and the user holds the upload_<model> privilege. The constructor moves
 * the file into the job's temp directory under its target name, and execute copies it from there.
 * The serialized form stores only that name.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

public class MethaJob extends Job {
	private String inputfile = ""; // input file
	
	public MethaJob(String user, String dir, String inputfile,
			String outputfile) {
		create(user);
		// The field holds the target name, which execute uses both for the temp copy and for the
		// destination in the model directory.
		this.inputfile = outputfile;
		inputsize = FileUtil.getFileSize(dir + "/" + inputfile);
		setInfo("installation of metha file " + outputfile + " (size="
				+ inputsize + ")");
		moveToTempDir(dir, inputfile, outputfile);
	}

	public int execute() {
		String modelDir = ConfigDB.getModelDir();

		String model = FileUtil.getFileName2(inputfile);
		// The model is looked up again at run time, so an upload queued for a model that has since
		// been removed fails here.
		IServerModel m = ModelDB.getModel(model);
		if (m == null) {
			Log.error("unknown model " + model, this);
			return -1;
		}

		if (!hasPrivilege("upload_" + model)) {
			Log.security("user " + getUser() + " has no privilege to upload "
					+ inputfile, this);
			return -1;
		}

		String org = getTempDir() + "/" + inputfile;
		String dest = modelDir + "/" + inputfile;
		FileUtil.copyFile(org, dest);
		return 0;
	}

	public void stop() {
		setState(1);
	}

	//		
	// serializable
	//
	public MethaJob() {}

	public void jobWriteTo(SerialOutputStream o) {
		o.write2("input", inputfile);
	}

	public void jobReadFrom(SerialInputStream i) {
		// Reads name/value tokens until a closing brace or the end of the stream; input is the
		// only key it recognises.
		while (true) {
			String t = i.readNextToken();
			if (t == null || t.compareTo("}") == 0)
				break;
			else if (t.compareTo("input") == 0)
				inputfile = (String) i.read();
		}
	}

}
