package sensei.middleware.domains;

import java.rmi.RemoteException;

/**
 * A Checkpointable that is also told when it must take its state as the initial one, because
 * no member could give it one.
 */
public interface ExtendedCheckpointable extends Checkpointable {
	void assumeState() throws RemoteException;
}
