package sensei.middleware.domains;

import java.io.Serializable;

/**
 * One candidate handed to the CoordinatorElector when a coordinator for a subgroup is chosen.
 */
public class CoordinatorInformation implements Serializable {
	public int member;

	public CoordinatorInformation(int member) {
		this.member = member;
	}
}
