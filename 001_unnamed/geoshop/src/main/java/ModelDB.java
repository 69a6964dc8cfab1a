/*
 * Keeps the in-memory list of models parsed from .ili files and answers lookups by model name.
 * initialize loads the user models directory first and then the system models directory. A system
 * model is added only if no model with the same name is already loaded, so user models take
 * precedence. addModel replaces an entry with the same name, so a reinstalled model takes the
 * place of the old one.
 */
import ch.tormelia.geoshop.server.IServerModel;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class ModelDB {
    /**
     * Shared by reference through getModels; initialize must run before any lookup or addModel.
     */
    private static Vector models; // of IServerModel

    public static void initialize() {
        Log.message("initializing ModelDB ...");
        Log.incNestLevel();

        String modelDir = ConfigDB.getUserDir() + "/models";
        File f = new File(modelDir);
        String mods[] = f.list();
        // The list is created anew on each call, dropping models added earlier through addModel.
        models = new Vector<IServerModel>(10);
        IServerModel m; // temporal model

        // load user models
        for (int i = 0; i < mods.length; i++) {
            // Only .ili files are parsed; a parse failure is logged and the file is skipped.
            if (FileUtil.getExtension(mods[i]).equals("ili")) {
                m = ILIComp.parse(modelDir + "/" + mods[i]);
                if (m != null) {
                    Log.message("user model " + mods[i] + " loaded.");
                    models.addElement(m);
                } else
                    Log.error("could not load model " + modelDir + "/"
                            + mods[i]);
            }
        }

        // load std models
        modelDir = ConfigDB.getSystemDir() + "/models";
        f = new File(modelDir);
        mods = f.list();
        for (int i = 0; i < mods.length; i++) {
            if (FileUtil.getExtension(mods[i]).equals("ili")) {
                m = ILIComp.parse(modelDir + "/" + mods[i]);
                if (m != null) {
                    // search for equivalent already installed model
                    boolean found = false;
                    for (int j = 0; j < models.size(); j++) {
                        IServerModel mm = (IServerModel) models.elementAt(j);
                        // Models are matched by the name parsed from their content, not by file
                        // name.
                        if (mm.getModelName().equals(m.getModelName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        models.addElement(m);
                        Log.message("system model " + mods[i] + " loaded.");
                    }
                } else
                    Log.error("could not load model " + modelDir + "/"
                            + mods[i]);
            }
        }
        Log.decNestLevel();
    }

    public static void addModel(String fname) {
        // The file is parsed before anything is removed, so a bad file leaves the current model in
        // place.
        IServerModel m = ILIComp.parse(fname);
        if (m == null) {
            Log.error("could not load model " + fname);
            return;
        }

        Log.message("model " + m.getModelName() + " added.");
        Enumeration e = models.elements();
        while (e.hasMoreElements()) {
            IServerModel mm = (IServerModel) e.nextElement();
            // At most one entry with the same name is removed, and the new model is appended at
            // the end.
            if (mm.getModelName().compareTo(m.getModelName()) == 0) {
                models.removeElement(mm);
                break;
            }
        }
        models.addElement(m);
    }

    /**
     * Linear, case-sensitive search; returns the first match or null.
     */
    public static IServerModel getModel(String name) {
        Enumeration e = models.elements();
        IServerModel m;
        while (e.hasMoreElements()) {
            m = (IServerModel) e.nextElement();
            if (m.getModelName().compareTo(name) == 0)
                return m;
        }
        return null;
    }

    public static Vector getModels() {
        return models;
    }
}
