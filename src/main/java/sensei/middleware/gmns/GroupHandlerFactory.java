/*
 * Declares a remote factory whose create method returns a GroupHandler and reports failure through
 * exceptions.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sensei.middleware.gms.GroupHandler;

public interface GroupHandlerFactory extends Remote {
	GroupHandler create() throws GroupHandlerFactoryException, RemoteException;
}
