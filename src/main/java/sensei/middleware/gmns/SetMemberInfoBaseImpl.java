package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.State;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * Represents a remote set of member information.
 */
public abstract class SetMemberInfoBaseImpl extends UnicastRemoteObject
		implements SetMemberInfo {

	/**
	 * The remote object of this set.
	 */
	protected SetMemberInfo thisSetMemberInfo;

	/**
	 * Builds a new set.
	 * 
	 * @exception Exception when the export fails.
	 */
	public SetMemberInfoBaseImpl() throws Exception {
		// super() exports the set, so the self reference marks it as active from the start.
		super();
		this.thisSetMemberInfo = this;
	}

	/**
	 * Builds a new set.
	 * 
	 * @param doActivate when is {@code false} the remote object is
	 *                   deactivated at construction time.
	 * @exception Exception when the export or the deactivate fails.
	 */
	public SetMemberInfoBaseImpl(boolean doActivate) throws Exception {
		super();
		this.thisSetMemberInfo = this;
		// With doActivate false, deactivate runs while the object is still being built.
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
		// Null means not exported; exporting an already exported object throws, so only an
		// inactive set is exported.
		if (this.thisSetMemberInfo == null) {
			this.thisSetMemberInfo = this;
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	/**
	 * Deactivates the remote object of this module.
	 */
	public void deactivate() throws RemoteException {
		// Forced unexport (true) ends calls still in progress; the reference is cleared
		// afterwards, so later calls do nothing.
		synchronized (this) {
			if (this.thisSetMemberInfo != null) {
				UnicastRemoteObject.unexportObject(this.thisSetMemberInfo,
						true);
			}
			this.thisSetMemberInfo = null;
		}
	}

	/**
	 * Null once deactivated; callers must check it before sending it to other members.
	 */
	public final SetMemberInfo theSetMemberInfo() {
		return (this.thisSetMemberInfo);
	}

	/**
	 * Group callbacks, state transfer and the set operations below are all implemented by
	 * subclasses.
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

	public abstract void addObserver(SetMemberInfoObserver observer)
			throws RemoteException;

	public abstract boolean removeObserver(SetMemberInfoObserver observer)
			throws RemoteException;

	public abstract boolean add(MemberInfo member) throws MemberStateException,
			RemoteException;

	public abstract boolean remove(MemberInfo member)
			throws MemberStateException, RemoteException;

	public abstract MemberInfo get() throws MemberStateException,
			RemoteException;

	public abstract MemberInfo[] toArray() throws MemberStateException,
			RemoteException;
}
