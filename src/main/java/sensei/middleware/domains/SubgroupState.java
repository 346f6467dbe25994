package sensei.middleware.domains;

import java.io.Serializable;

/**
 * One entry of the states that a MessageS carries to a joiner.
 */
public class SubgroupState implements Serializable {
	public int subgroup;
	public State state;
	public PhaseCoordination phase;

	public SubgroupState(int subgroup, State state, PhaseCoordination phase) {
		this.subgroup = subgroup;
		this.state = state;
		this.phase = phase;
	}
}
