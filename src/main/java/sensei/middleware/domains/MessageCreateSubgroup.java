package sensei.middleware.domains;

/**
 * Cast to create a dynamic subgroup. creatorId is the creator's temporary key while a local
 * thread waits for the reception (waitReception).
 */
public class MessageCreateSubgroup extends DomainMessage {
	public DynamicSubgroupInfo info;
	public int creatorId;
}
