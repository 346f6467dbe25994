/*
 * Remote callbacks for a string-keyed map of SetMemberInfo: cleared, a key put with its set, or a
 * key removed with its old set.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MapStringSetObserver extends Remote {
	void clearDone(MapStringSetObservable mapStringSet) throws RemoteException;
	void putDone(MapStringSetObservable mapStringSet, String key, SetMemberInfo set)
	  throws RemoteException;
	void removeDone(MapStringSetObservable mapStringSet, String key, SetMemberInfo oldSet)
	  throws RemoteException;
}
