/*
 * Extends GroupHandler with subgroups, application callbacks, transactions and properties.
 * Subgroups are registered under an id or created and removed as dynamic ones. The application
 * plugs in a user, a dynamic subgroups user, a coordinator elector and a properties listener.
 * Properties can be read for this member or for any member.
 */
package sensei.middleware.domains;

import java.rmi.RemoteException;

import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;

/**
 * The handler a domain offers its application: a GroupHandler whose messages may name a subgroup.
 */
public interface DomainGroupHandler extends GroupHandler {
	void registerSubgroup(int subgroupId, GroupMember subgroup) throws SubgroupsHandlerException, RemoteException;

	void setDomainGroupUser(DomainGroupUser user) throws RemoteException;

	void setDynamicSubgroupsUser(DynamicSubgroupsUser user) throws RemoteException;

	void setCoordinatorElector(CoordinatorElector elector) throws RemoteException;

	void setPropertiesListener(PropertiesListener listener) throws RemoteException;

	/**
	 * Needs the member to be in the group with a state, or it throws MemberStateException, whose
	 * reasons are exclusion or a missing state.
	 */
	int createSubgroup(DynamicSubgroupInfo info, GroupMember subgroup) throws SubgroupsHandlerException, MemberStateException, RemoteException;

	void castSubgroupCreation(DynamicSubgroupInfo info) throws SubgroupsHandlerException, MemberStateException, RemoteException;

	boolean removeSubgroup(int subgroupId, DynamicSubgroupInfo info) throws SubgroupsHandlerException, MemberStateException, RemoteException;

	/**
	 * Opens a transaction that endTransaction closes; DomainMessage's unTransactionable flag marks
	 * messages that are never held back into one.
	 */
	void startTransaction() throws RemoteException;

	boolean endTransaction() throws RemoteException;

	void setProperties(Property[] props) throws RemoteException;

	void addProperties(Property[] props) throws RemoteException;

	void removeProperties(Property[] props) throws RemoteException;

	Property[] getProperties() throws RemoteException;

	String getProperty(String name) throws RemoteException;

	Property[] getMemberProperties(int member) throws MemberStateException, RemoteException;

	String getMemberProperty(int member, String name) throws MemberStateException, RemoteException;

	/**
	 * Gives one MemberProperties per member, each pairing the member's id with its props.
	 */
	MemberProperties[] getAllProperties() throws MemberStateException, RemoteException;

	MemberProperties[] getPropertyForAllMembers(String name) throws MemberStateException, RemoteException;
}
