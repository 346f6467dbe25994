package sensei.middleware.gms;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What an application offers to the group: the callbacks of its membership.
 */
public interface GroupMember extends Remote
{
	void excludedFromGroup() throws RemoteException;

	void installView(View view) throws RemoteException;

	void changingView() throws RemoteException;

	void memberAccepted(int memberId, GroupHandler handler, View view) throws RemoteException;

	void processCastMessage(int memberId, Message message) throws RemoteException;

	void processPTPMessage(int memberId, Message message) throws RemoteException;
}
