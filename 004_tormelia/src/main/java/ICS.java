import ch.tormelia.appserver.util.SysUtil;

import java.util.Enumeration;
import java.util.Vector;

public class ICS {
    /**
     * Flat list of name/value pairs. buildCommand takes two elements per step, so entries must be
     * added through setOpt to keep the count even.
     */
    private Vector options = new Vector(20);
    
    private String buildCommand() {
        String command = "\""+ConfigDB.getSystemDir()+"/bin/ics.exe\"";
        Enumeration e=options.elements();
        while(e.hasMoreElements()) {
            String name =(String)e.nextElement();
            String value =(String)e.nextElement();
            // For example, setOpt("silent","") adds " -silent " with a trailing space; a value is
            // quoted, as it may hold spaces.
            command = command+" -"+name+(value.equals("")?" ":" \""+value+"\"");
        }
        return command;
    }
    /**
    * runs the ICS.EXE indexer.
    */
    public boolean run() {
        if (options==null) return false;
        // Each run() appends these two options again, so a second run repeats them on the command
        // line.
        setOpt("ics_dir",ConfigDB.getUserDir());
        setOpt("silent", "");
        return SysUtil.execSync(buildCommand());
    }
    /**
    * sets an option for the ICS.EXE indexer.
    *
    * @param name name of the ICS option.
    * @param value value of the ICS option.
    */
    public void setOpt(String name, String value) {
        if (options==null) return;
        options.add(name);
        options.add(value);
    }
}
