/*
 * Remote service contract for groups: it hands out a factory creator, starts a new group from a
 * handler factory, or joins an existing group through a coordinator's handler.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sensei.middleware.gms.GroupHandler;

public interface GroupMembershipBasicService extends Remote {
	GroupHandlerFactoryCreator getFactoryCreator()
		throws RemoteException;
	GroupHandler createGroup(GroupHandlerFactory factory)
	  throws InvalidGroupHandlerFactoryException,
	         GroupHandlerFactoryException, RemoteException;
	GroupHandler joinGroup(GroupHandler coordinator, GroupHandlerFactory factory)
	  throws InvalidGroupHandlerException, InvalidGroupHandlerFactoryException,
	         GroupHandlerFactoryException, RemoteException;
}
