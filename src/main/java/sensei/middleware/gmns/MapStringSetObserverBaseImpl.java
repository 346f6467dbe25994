package sensei.middleware.gmns;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Represents an observer of a {@code MapStringSet} object and just notifies
 * updates of the map membership.
 */
public abstract class MapStringSetObserverBaseImpl extends
		UnicastRemoteObject implements MapStringSetObserver {

	/**
	 * A remote object of this observer.
	 */
	protected MapStringSetObserver thisMapStringSetObserver;

	/**
	 * Empty remote observer class constructor.
	 * 
	 * @exception Exception when the export fails.
	 */
	public MapStringSetObserverBaseImpl() throws Exception {
		// The implicit super() has already exported the object when this reference is set.
		this.thisMapStringSetObserver = this;
	}

	/**
	 * Empty remote observer class constructor.
	 * 
	 * @param doActivate when is {@code false} the remote object is
	 *                   deactivated at construction time.
	 * @exception Exception when the export or the deactivate fails.
	 */
	public MapStringSetObserverBaseImpl(boolean doActivate) throws Exception {
		super();
		this.thisMapStringSetObserver = this;
		// With doActivate false, the object is deactivated before the constructor returns.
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
		// Null means not exported; exporting twice would throw, so the check must come first.
		if (this.thisMapStringSetObserver == null) {
			this.thisMapStringSetObserver = this;
			UnicastRemoteObject.exportObject(this, 0);
		}
	}

	/**
	 * Deactivates the remote object of this module.
	 */
	public void deactivate() throws RemoteException {
		// Forced unexport (true) ends calls still in progress; clearing the reference makes a
		// second call a no-op.
		synchronized (this) {
			if (this.thisMapStringSetObserver != null) {
				UnicastRemoteObject.unexportObject(
						this.thisMapStringSetObserver, true);
			}
			this.thisMapStringSetObserver = null;
		}
	}

	/**
	 * Returns the remote object of this observer.
	 * 
	 * @return the object.
	 */
	public final MapStringSetObserver theMapStringSetObserver() {
		// Null after deactivate; pass this, not the object itself, when registering as an
		// observer.
		return (this.thisMapStringSetObserver);
	}

	/**
	 * Callbacks the map invokes after it changes; subclasses decide what each one means.
	 */
	public abstract void clearDone(MapStringSetObservable mapStringSet)
			throws RemoteException;

	public abstract void putDone(MapStringSetObservable mapStringSet,
			String key, SetMemberInfo set) throws RemoteException;

	public abstract void removeDone(MapStringSetObservable mapStringSet,
			String key, SetMemberInfo oldSet) throws RemoteException;
}
