/*
 * Gives clients group handlers built by their own factories, either starting a new group or
 * joining a coordinator's group. Both paths go through create, which refuses a null factory, a
 * failing factory and a product that is not a SenseiGMSMember. A false from createGroup or
 * joinGroup becomes an exception, so callers only ever get back a handler whose call succeeded.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import sensei.middleware.gms.GMSnarrower;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.SenseiGMSMember;

/**
 * Creates and joins groups with the factories that clients build around their members: the
 * handler is created in the client's process, then started on the group.
 */
public class GroupMembershipBasicServiceImpl extends UnicastRemoteObject
  implements GroupMembershipBasicService {

	public GroupMembershipBasicServiceImpl() throws RemoteException {
	}

	public GroupHandlerFactoryCreator getFactoryCreator() {
		return new GroupHandlerFactoryCreatorImpl();
	}

	public GroupHandler createGroup(GroupHandlerFactory factory) throws RemoteException {
		SenseiGMSMember handler = create(factory);
		if (!handler.createGroup()) {
			throw new GroupHandlerFactoryException("the handler created no group");
		}
		return handler;
	}

	public GroupHandler joinGroup(GroupHandler coordinator, GroupHandlerFactory factory)
			throws RemoteException {
		// A coordinator that is not a SenseiGMSMember, cannot be reached or reports no valid group
		// is refused before the factory runs.
		SenseiGMSMember member = GMSnarrower.toSenseiGMSMember(coordinator);
		boolean valid;
		try {
			valid = member != null && member.isValidGroup();
		} catch (RemoteException e) {
			valid = false;
		}
		if (!valid) {
			throw new InvalidGroupHandlerException("the coordinator is not in a group");
		}
		SenseiGMSMember handler = create(factory);
		if (!handler.joinGroup(member)) {
			throw new InvalidGroupHandlerException("the group did not take the handler in");
		}
		return handler;
	}

	SenseiGMSMember create(GroupHandlerFactory factory) throws RemoteException {
		if (factory == null) {
			throw new InvalidGroupHandlerFactoryException("no factory");
		}
		SenseiGMSMember handler;
		try {
			handler = GMSnarrower.toSenseiGMSMember(factory.create());
		} catch (GroupHandlerFactoryException e) {
			throw e;
		} catch (RemoteException e) {
			throw new GroupHandlerFactoryException(e.getMessage());
		}
		if (handler == null) {
			throw new GroupHandlerFactoryException("the factory gave no handler");
		}
		return handler;
	}
}
