/*
 * Remote subject with which SetMemberInfoObserver objects register and unregister for set changes.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SetMemberInfoObservable extends Remote {
	void addObserver(SetMemberInfoObserver observer) throws RemoteException;
	boolean removeObserver(SetMemberInfoObserver observer) throws RemoteException;
}
