package ch.tormelia.appserver.module;

/**
 * A module loaded by the app server: ModuleDB starts the modules by load order and
 * stops them all on shutdown.
 */
public interface Module {
	public String getName();
	public String getVersion();
	public int getLoadOrder();
	public void init(AppServer app);
	public void terminate();
}
