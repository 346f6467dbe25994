/*
 * Remote callbacks telling an observer that a member was added to, or removed from, an observable
 * set.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SetMemberInfoObserver extends Remote {
	void addDone(SetMemberInfoObservable observable, MemberInfo member)
	  throws RemoteException;
	void removeDone(SetMemberInfoObservable observable, MemberInfo oldMember)
	  throws RemoteException;
}
