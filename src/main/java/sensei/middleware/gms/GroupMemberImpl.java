/*
 * Base for a group member exported over Java RMI. The superclass constructor exports the object,
 * and thisGroupMember records that state: it holds this while exported and null after deactivate.
 * Subclasses supply the callbacks through which views, exclusion and cast or point-to-point
 * messages arrive.
 */
package sensei.middleware.gms;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class GroupMemberImpl 
	extends UnicastRemoteObject
	implements GroupMember
{
	/**
	 * Null exactly while unexported; activate and deactivate test it so neither acts twice.
	 */
	protected GroupMember thisGroupMember;

	public GroupMemberImpl()
		throws Exception
	{
		thisGroupMember = this;
	}

	public GroupMemberImpl(boolean active)
		throws Exception
	{
		thisGroupMember = this;
		if (!active) deactivate();
	}

	public void activate()
		throws Exception
	{
		if (thisGroupMember == null)
		{
			thisGroupMember = this;
			// Port 0 lets RMI pick an anonymous port.
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	public void deactivate()
		throws RemoteException
	{
		synchronized(this)
		{
			if (thisGroupMember != null)
			{
				// Passing true forces the unexport even while remote calls are still in progress.
				UnicastRemoteObject.unexportObject(thisGroupMember, true);
			}

			thisGroupMember = null;
		}
	}

	public final GroupMember theGroupMember()
	{
		return thisGroupMember;
	}

	public abstract void excludedFromGroup()
		throws RemoteException;

	public abstract void installView(View view)
		throws RemoteException;

	public abstract void changingView()
		throws RemoteException;

	public abstract void memberAccepted(int memberId, GroupHandler handler, View v)
		throws RemoteException;

	public abstract void processCastMessage(int memberId, Message message)
		throws RemoteException;

	public abstract void processPTPMessage(int memberId, Message message)
		throws RemoteException;
}
