package sensei.middleware.domains;

/**
 * Narrows references (local objects or RMI stubs) to the domain interfaces; null when the object
 * does not implement the interface.
 */
public class DomainsNarrower {
	public static Checkpointable toCheckpointable(Object o) {
		return (o instanceof Checkpointable) ? (Checkpointable) o : null;
	}

	public static ExtendedCheckpointable toExtendedCheckpointable(Object o) {
		return (o instanceof ExtendedCheckpointable) ? (ExtendedCheckpointable) o : null;
	}
}
