package sensei.middleware.domains;

import java.io.Serializable;

/**
 * Phase of the state transfer of a subgroup. Once transferFinished is set, the subgroup has
 * nothing more to give or take.
 */
public class PhaseCoordination implements Serializable {
	public boolean transferFinished;
}
