package sensei.middleware.domains;

import java.io.Serializable;

/**
 * One entry of the replicas that a MessageP describes to a joiner: a member that has state.
 */
public class ReplicaInformation implements Serializable {
	public int member;

	public ReplicaInformation(int member) {
		this.member = member;
	}
}
