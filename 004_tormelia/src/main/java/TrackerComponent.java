/*
 * Empty AWT component, used only to construct a MediaTracker.
 */
import java.awt.Component;

final class TrackerComponent extends Component {
}
