package sensei.middleware.domains;

import java.io.Serializable;

/**
 * The phase reached by the state transfer of one subgroup.
 */
public class SubgroupCoordination implements Serializable {
	public int subgroup;
	public PhaseCoordination phase;

	public SubgroupCoordination() {
	}

	public SubgroupCoordination(int subgroup, PhaseCoordination phase) {
		this.subgroup = subgroup;
		this.phase = phase;
	}
}
