/*
 * Callbacks the domain makes to the application: acceptance into a view, expulsion, state obtained
 * and offending subgroups.
 */
package sensei.middleware.domains;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The application's view of the domain's own events.
 */
public interface DomainGroupUser extends Remote {
	void domainAccepted(int newViewId) throws RemoteException;

	/**
	 * The reason is one of DomainExpulsionReason's five values.
	 */
	void domainExpulsed(DomainExpulsionReason reason) throws RemoteException;

	void stateObtained(boolean stateTransferAvailable) throws RemoteException;

	void offendingSubgroup(int subgroupId, String subgroupName) throws RemoteException;
}
