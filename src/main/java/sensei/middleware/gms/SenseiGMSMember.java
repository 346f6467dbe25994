/*
 * Extends GroupHandler with the calls that members make on one another: creating and joining a
 * group, admitting a member, recovering the token, and passing messages, confirmations, views and
 * the token itself. Each of these returns a boolean except allowTokenRecovery, which returns an
 * answer object.
 */
package sensei.middleware.gms;

import java.rmi.RemoteException;

/**
 * The operations that the members of a group call on each other.
 */
public interface SenseiGMSMember extends GroupHandler
{
	boolean joinGroup(SenseiGMSMember requestingMember) throws RemoteException;

	boolean createGroup() throws RemoteException;

	boolean addGroupMember(SenseiGMSMember newMember) throws RemoteException;

	boolean recoverToken(int memberId) throws RemoteException;

	AllowTokenRecoveryAnswer allowTokenRecovery(int memberId, InternalViewId viewId)
		throws RemoteException;

	boolean receivePTPMessages(int memberId, Message[] messages, MessageId lastConfirmed)
		throws RemoteException;

	boolean confirmMessages(int memberId, MessageId until) throws RemoteException;

	boolean receiveMessages(int memberId, Message[] messages, MessageId lastConfirmed)
		throws RemoteException;

	boolean receiveView(int memberId, InternalView internalView, Token indirectToken)
		throws RemoteException;

	boolean receiveToken(int memberId, Token token) throws RemoteException;
}
