package sensei.middleware.domains;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Chooses the member that coordinates the state transfer of a subgroup.
 */
public interface CoordinatorElector extends Remote {
	int getCoordinator(int subgroup, CoordinatorInformation[] info) throws RemoteException;
}
