package sensei.middleware.domains;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sensei.middleware.gms.GroupMember;

/**
 * Gives the domain the local member of each dynamic subgroup that the group creates.
 */
public interface DynamicSubgroupsUser extends Remote {
	/**
	 * A joiner learns of an existing dynamic subgroup.
	 */
	GroupMember acceptSubgroup(int newSubgroupId, DynamicSubgroupInfo info) throws RemoteException;

	GroupMember subgroupCreated(int creatorId, int newSubgroupId, DynamicSubgroupInfo info) throws RemoteException;

	void subgroupRemoved(int creatorId, int removedSubgroupId, DynamicSubgroupInfo info) throws RemoteException;
}
