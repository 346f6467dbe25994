/*
 * Remote set of MemberInfo that is also an extended checkpointable subgroup member and can be
 * observed. Each operation can fail with MemberStateException as well as with remote errors.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sensei.middleware.domains.ExtendedCheckpointable;
import sensei.middleware.domains.MemberStateException;

/**
 * Remote set of member information, replicated as a checkpointable group member.
 */
public interface SetMemberInfo extends ExtendedCheckpointable,
										SetMemberInfoObservable, Remote {
	boolean add(MemberInfo member) throws MemberStateException, RemoteException;
	boolean remove(MemberInfo member) throws MemberStateException, RemoteException;
	MemberInfo get() throws MemberStateException, RemoteException;
	MemberInfo[] toArray() throws MemberStateException, RemoteException;
}
