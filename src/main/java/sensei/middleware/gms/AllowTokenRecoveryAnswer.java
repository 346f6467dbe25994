/*
 * Reply to allowTokenRecovery: whether communication was valid, whether token recovery is allowed,
 * and a last message identifier.
 */
package sensei.middleware.gms;

import java.io.Serializable;

public class AllowTokenRecoveryAnswer implements Serializable
{
	public boolean validCommunication;
	public boolean recoveryAllowed;
	public MessageId lastMessage;

	public AllowTokenRecoveryAnswer(boolean validCommunication, boolean recoveryAllowed,
		MessageId lastMessage)
	{
		this.validCommunication = validCommunication;
		this.recoveryAllowed = recoveryAllowed;
		this.lastMessage = lastMessage;
	}
}
