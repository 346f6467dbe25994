/*
 * Callback that receives the id of a member whose properties were updated.
 */
package sensei.middleware.domains;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PropertiesListener extends Remote {
	void propertiesUpdated(int member) throws RemoteException;
}
