/**
 * A panel that builds its content in init(), once it has been added.
 */
public interface Initiable {
	public void init();
}
