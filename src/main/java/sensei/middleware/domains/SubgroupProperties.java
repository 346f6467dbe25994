package sensei.middleware.domains;

import java.io.Serializable;

/**
 * What a joiner is told of each subgroup: its id, the info it was created with (dynamic subgroups)
 * and how its state is transferred.
 */
public class SubgroupProperties implements Serializable {
	public int id;
	public DynamicSubgroupInfo info;
	public StateTransferType type;

	public SubgroupProperties() {
	}

	public SubgroupProperties(int id, DynamicSubgroupInfo info, StateTransferType type) {
		this.id = id;
		this.info = info;
		this.type = type;
	}
}
