package sensei.middleware.domains;

/**
 * A member that does not hold the monitor tried to unlock it.
 */
public class MonitorException extends Exception {
	public MonitorException() {
	}
}
