package sensei.middleware.domains;

import java.io.Serializable;

/**
 * One entry of the replicas that a MessageP describes to a joiner.
 */
public class ReplicaInformation implements Serializable {
}
