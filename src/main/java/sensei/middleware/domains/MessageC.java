package sensei.middleware.domains;

/**
 * The joiner's answer to a MessageP: the phases of its subgroups and, when containOwnProperties
 * is set, its properties.
 */
public class MessageC extends DomainMessage {
	public int viewId;
	public SubgroupCoordination[] coordinations;
	public boolean containOwnProperties;
	public Property[] props;
}
