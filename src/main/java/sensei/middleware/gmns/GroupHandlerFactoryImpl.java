/*
 * Exported RMI object that wraps one GroupMember; each create call builds an ActiveGroupMember
 * around it and returns that object's handler. The export happens in the UnicastRemoteObject
 * constructor, and thisGroupHandlerFactory holds the live reference until deactivate unexports it
 * and sets it to null; after that, theGroupHandlerFactory returns null.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import sensei.gms.ActiveGroupMember;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;

public class GroupHandlerFactoryImpl extends UnicastRemoteObject
  implements GroupHandlerFactory {
	
	GroupMember member;

	protected GroupHandlerFactory thisGroupHandlerFactory;
	
	public GroupHandlerFactoryImpl(GroupMember member) throws RemoteException {
		this.member = member;
		this.thisGroupHandlerFactory = this;
	}

	public void deactivate() throws Exception {
		synchronized (this) {
			if (this.thisGroupHandlerFactory != null) {
				// Passing true unexports the object even if calls are still in progress.
				UnicastRemoteObject.unexportObject(this.thisGroupHandlerFactory, true);
			}
			this.thisGroupHandlerFactory = null;
		}
	}

	public final GroupHandlerFactory theGroupHandlerFactory() {
		return (this.thisGroupHandlerFactory);
	}
	
	@Override
	public GroupHandler create() throws GroupHandlerFactoryException {
		GroupHandler result = null;
		final ActiveGroupMember memberImpl;
		try {
			memberImpl = new ActiveGroupMember(this.member);
			result = memberImpl.theSenseiGMSMember();
		} catch (Exception e) {
			throw new GroupHandlerFactoryException(e.getMessage());
		}
		return(result);
	}

	
	
}
