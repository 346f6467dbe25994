package sensei.middleware.domains;

/**
 * The lock queue of a monitor, head first.
 */
public class MonitorState implements State {
	public int[] locks;

	public MonitorState() {
	}

	public MonitorState(int[] locks) {
		this.locks = locks;
	}
}
