package sensei.middleware.domains;

/**
 * Cast by a joiner once every phase of its state transfer has ended.
 */
public class MessageE extends DomainMessage {
	public int viewId;
	public int member;
	public Property[] props;
}
