/*
 * Declares a creator that turns a GroupMember into a remote GroupHandlerFactory; being
 * Serializable and not Remote, it travels by value over RMI.
 */
package sensei.middleware.gmns;

import java.io.Serializable;
import java.rmi.RemoteException;

import sensei.middleware.gms.GroupMember;

public interface GroupHandlerFactoryCreator extends Serializable {
	GroupHandlerFactory create(GroupMember member)
	  throws GroupHandlerFactoryException, RemoteException;
}
