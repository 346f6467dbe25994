/*
 * Remote subject whose observers are told of changes to a string-to-set map.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MapStringSetObservable extends Remote {
	void addObserver(MapStringSetObserver observer) throws RemoteException;
	boolean removeObserver(MapStringSetObserver observer) throws RemoteException;
}
