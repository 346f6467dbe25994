package sensei.middleware.gms;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What the group offers to a member: casts, point to point messages and leaving.
 */
public interface GroupHandler extends Remote
{
	boolean castMessage(Message message) throws RemoteException;

	boolean sendMessage(int memberId, Message message) throws RemoteException;

	boolean leaveGroup() throws RemoteException;

	boolean isValidGroup() throws RemoteException;

	int getGroupMemberId() throws RemoteException;
}
