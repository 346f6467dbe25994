/*
 * Base for a member of the group membership protocol exposed over Java RMI, using the same export
 * tracking as GroupMemberImpl. thisSenseiGMSMember holds this while exported and null after
 * deactivate, and activate re-exports only from that null state. Subclasses implement the peer
 * operations: creating and joining a group, passing and recovering the token, delivering views,
 * cast and point-to-point messages with confirmations, and leaving.
 */
package sensei.middleware.gms;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class SenseiGMSMemberImpl 
	extends UnicastRemoteObject
	implements SenseiGMSMember
{
	/**
	 * Package-private, so classes in sensei.middleware.gms can read or clear it directly; null
	 * means unexported.
	 */
	SenseiGMSMember thisSenseiGMSMember;

	public SenseiGMSMemberImpl()
		throws Exception
	{
		thisSenseiGMSMember = this;
	}

	public SenseiGMSMemberImpl(boolean active)
		throws Exception
	{
		thisSenseiGMSMember = this;
		// With active false the member is unexported right after construction and stays
		// unreachable until activate.
		if (!active) deactivate();
	}

	public void activate()
		throws Exception
	{
		if (thisSenseiGMSMember == null)
		{
			thisSenseiGMSMember = this;
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	public void deactivate()
		throws RemoteException
	{
		synchronized(this)
		{
			if (thisSenseiGMSMember != null)
			{
				// Passing true forces the unexport even if remote calls are still running.
				UnicastRemoteObject.unexportObject(thisSenseiGMSMember, true);
			}

			thisSenseiGMSMember = null;
		}
	}

	public final SenseiGMSMember theSenseiGMSMember()
	{
		// Returns null while deactivated, so a null result signals a member that is not exported.
		return thisSenseiGMSMember;
	}

	public abstract boolean joinGroup(SenseiGMSMember requestingMember)
		throws RemoteException;

	public abstract boolean createGroup()
		throws RemoteException;

	public abstract boolean addGroupMember(SenseiGMSMember newMember)
		throws RemoteException;

	public abstract boolean recoverToken(int memberId)
		throws RemoteException;

	public abstract AllowTokenRecoveryAnswer allowTokenRecovery(int memberId, InternalViewId viewId)
		throws RemoteException;

	public abstract boolean receivePTPMessages(int memberId, Message[] messages, MessageId lastConfirmed)
		throws RemoteException;

	public abstract boolean confirmMessages(int memberId, MessageId until)
		throws RemoteException;

	public abstract boolean receiveMessages(int memberId, Message[] messages, MessageId lastConfirmed)
		throws RemoteException;

	public abstract boolean receiveView(int memberId, InternalView internalView, Token indirectToken)
		throws RemoteException;

	public abstract boolean receiveToken(int memberId, Token token)
		throws RemoteException;

	public abstract boolean sendMessage(int memberId, Message message)
		throws RemoteException;

	public abstract boolean castMessage(Message message)
		throws RemoteException;

	public abstract boolean leaveGroup()
		throws RemoteException;

	public abstract boolean isValidGroup()
		throws RemoteException;

	public abstract int getGroupMemberId()
		throws RemoteException;
}
