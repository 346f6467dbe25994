package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.State;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * Represents a remote map from strings to sets of member information.
 */
public abstract class MapStringSetBaseImpl extends UnicastRemoteObject
		implements MapStringSet {

	/**
	 * The remote object of this map.
	 */
	protected MapStringSet thisMapStringSet;

	/**
	 * Builds a new map.
	 * 
	 * @exception Exception when the export fails.
	 */
	public MapStringSetBaseImpl() throws Exception {
		// super() exports the object, so the non-null self reference marks it as active.
		super();
		this.thisMapStringSet = this;
	}

	/**
	 * Builds a new map.
	 * 
	 * @param doActivate when is {@code false} the remote object is
	 *                   deactivated at construction time.
	 * @exception Exception when the export or the deactivate fails.
	 */
	public MapStringSetBaseImpl(boolean doActivate) throws Exception {
		super();
		this.thisMapStringSet = this;
		// With doActivate false, deactivate runs before the constructor returns.
		if (!doActivate) {
			this.deactivate();
		}
	}

	/**
	 * Activates this module if it is not active.
	 * 
	 * @exception Exception when the activate fails.
	 */
	public void activate() throws Exception {
		// Null means not exported; exporting an object that is already exported throws, so the
		// check must come first.
		if (this.thisMapStringSet == null) {
			this.thisMapStringSet = this;
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	/**
	 * Deactivates the remote object of this module.
	 */
	public void deactivate() throws RemoteException {
		// Forced unexport (true) drops calls still in progress; the reference is cleared in any
		// case, so repeated calls are no-ops.
		synchronized (this) {
			if (this.thisMapStringSet != null) {
				UnicastRemoteObject.unexportObject(this.thisMapStringSet, true);
			}
			this.thisMapStringSet = null;
		}
	}

	/**
	 * Returns null once deactivated, so callers must check before handing it out remotely.
	 */
	public final MapStringSet theMapStringSet() {
		return (this.thisMapStringSet);
	}

	/**
	 * The group callbacks, state transfer and map operations below are all left to subclasses.
	 */
	public abstract void excludedFromGroup() throws RemoteException;

	public abstract void installView(View view) throws RemoteException;

	public abstract void changingView() throws RemoteException;

	public abstract void memberAccepted(int memberId, GroupHandler groupHandler,
			View view) throws RemoteException;

	public abstract void processCastMessage(int memberId, Message message)
			throws RemoteException;

	public abstract void processPTPMessage(int memberId, Message message)
			throws RemoteException;

	public abstract void assumeState() throws RemoteException;

	public abstract void setState(State state) throws RemoteException;

	public abstract State getState() throws RemoteException;

	public abstract boolean removeObserver(MapStringSetObserver observer)
			throws RemoteException;

	public abstract void addObserver(MapStringSetObserver observer)
			throws RemoteException;

	public abstract SetMemberInfo put(String mapKey, SetMemberInfo set)
			throws InvalidSetMemberInfo, MemberStateException, RemoteException;

	public abstract SetMemberInfo remove(String key)
			throws MemberStateException, RemoteException;

	public abstract SetMemberInfo get(String key) throws MemberStateException,
			RemoteException;

	public abstract String[] getKeys() throws MemberStateException,
			RemoteException;
}
