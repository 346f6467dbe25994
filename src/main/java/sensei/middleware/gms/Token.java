package sensei.middleware.gms;

import java.io.Serializable;

/**
 * The right to cast and to change the view: the view it circulates in, the last message cast
 * and the id that the next joining member gets.
 */
public class Token implements Serializable
{
	public InternalViewId viewId;
	public MessageId lastMessage;
	public int nextMemberId;

	public Token(InternalViewId viewId, MessageId lastMessage, int nextMemberId)
	{
		this.viewId = viewId;
		this.lastMessage = lastMessage;
		this.nextMemberId = nextMemberId;
	}
}
