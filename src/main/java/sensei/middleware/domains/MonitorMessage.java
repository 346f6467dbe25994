package sensei.middleware.domains;

/**
 * A monitor request: lock when lock is set, unlock otherwise.
 */
public class MonitorMessage extends DomainMessage {
	public boolean lock;
}
