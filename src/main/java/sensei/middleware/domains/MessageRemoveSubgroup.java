package sensei.middleware.domains;

/**
 * Cast to remove a dynamic subgroup.
 */
public class MessageRemoveSubgroup extends DomainMessage {
	public int subgroupToRemove;
	public DynamicSubgroupInfo info;
}
