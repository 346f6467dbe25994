package sensei.middleware.domains;

import java.rmi.RemoteException;

import sensei.middleware.gms.GroupMember;

/**
 * A subgroup member whose state is transferred to joiners in one getState/setState pair.
 */
public interface Checkpointable extends GroupMember {
	State getState() throws RemoteException;

	void setState(State state) throws RemoteException;
}
