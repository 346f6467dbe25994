package sensei.middleware.domains;

/**
 * The subgroups' states, sent by the coordinator to a joiner.
 */
public class MessageS extends DomainMessage {
	public int viewId;
	public SubgroupState[] states;
}
