package sensei.middleware.domains;

/**
 * Cast by a member whose properties changed: its whole new set.
 */
public class MessageMemberProperties extends DomainMessage {
	public Property[] props;
}
