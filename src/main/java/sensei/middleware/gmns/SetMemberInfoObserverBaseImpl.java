package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Represents an observer of a {@code SetMemberInfo} object and just notifies
 * updates of the group membership.
 * <p>
 * The user may extend this class by giving a particular meaning to the methods.
 * </p>
 */
public abstract class SetMemberInfoObserverBaseImpl extends
		UnicastRemoteObject implements SetMemberInfoObserver {

	/**
	 * A remote object of this observer.
	 */
	protected SetMemberInfoObserver thisSetMemberInfoObserver;

	/**
	 * Empty remote observer class constructor.
	 * 
	 * @exception Exception when the export fails.
	 */
	public SetMemberInfoObserverBaseImpl() throws Exception {
		// super() exports the observer before the self reference is stored.
		super();
		this.thisSetMemberInfoObserver = this;
	}

	/**
	 * Empty remote observer class constructor.
	 * 
	 * @param doActivate when is {@code false} the remote object is
	 *                   deactivated at construction time.
	 * @exception Exception when the export or the deactivate fails.
	 */
	public SetMemberInfoObserverBaseImpl(boolean doActivate) throws Exception {
		super();
		this.thisSetMemberInfoObserver = this;
		// With doActivate false, the observer is unexported before the constructor returns.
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
		// Null means not exported; a second export would throw, so the check must come first.
		if (this.thisSetMemberInfoObserver == null) {
			this.thisSetMemberInfoObserver = this;
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	/**
	 * Deactivates the remote object of this module.
	 */
	public void deactivate() throws RemoteException {
		// Forced unexport (true) drops calls still in progress; clearing the reference keeps
		// repeated calls harmless.
		synchronized (this) {
			if (this.thisSetMemberInfoObserver != null) {
				UnicastRemoteObject.unexportObject(
						this.thisSetMemberInfoObserver, true);
			}
			this.thisSetMemberInfoObserver = null;
		}
	}

	/**
	 * Returns the remote object of this observer.
	 * 
	 * @return the object.
	 */
	public final SetMemberInfoObserver theSetMemberInfoObserver() {
		// Null after deactivate; register this reference, not the object, with an observable set.
		return (this.thisSetMemberInfoObserver);
	}

	/**
	 * Called after a member is added to or removed from the observed set.
	 */
	public abstract void addDone(SetMemberInfoObservable observable,
			MemberInfo member) throws RemoteException;

	public abstract void removeDone(SetMemberInfoObservable observable,
			MemberInfo oldMember) throws RemoteException;
}
