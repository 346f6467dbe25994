package sensei.middleware.domains;

/**
 * Sent by the coordinator to a joiner: the domain settings, the subgroups, the next dynamic
 * subgroup id and the members' properties.
 */
public class MessageP extends DomainMessage {
	public int viewId;
	public BehaviourOnViewChanges behaviour;
	public boolean coordinatorElectorRegistered;
	public boolean dynamicSubgroupsAllowed;
	public int nextDynamicSubgroupId;
	public ReplicaInformation[] replicasInfo;
	public MemberProperties[] props;
	public SubgroupProperties[] subgroupsInformation;
}
