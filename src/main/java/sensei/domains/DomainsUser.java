package sensei.domains;

import sensei.middleware.domains.CoordinatorElector;
import sensei.middleware.domains.CoordinatorInformation;
import sensei.middleware.domains.DomainExpulsionReason;
import sensei.middleware.domains.DomainGroupUser;
import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.DynamicSubgroupsUser;
import sensei.middleware.domains.PropertiesListener;
import sensei.middleware.gms.GroupMember;

/**
 * Holds the entities registered as users of this domain and forwards the
 * domain events to them
 */

class DomainsUser {
	/**
	 * Every user starts as null. Notifications for an unset user are silently dropped.
	 */
	DomainGroupUser dgUser;
	DynamicSubgroupsUser subgroupsUser;
	CoordinatorElector coordinatorElector;
	PropertiesListener propertiesListener;

	/**
	 * Constructor
	 */
	public DomainsUser() {
		clear();
	}

	/**
	 * Clears users
	 */
	public void clear() {
		dgUser = null;
		subgroupsUser = null;
		coordinatorElector = null;
		propertiesListener = null;
	}

	/**
	 * Sets a domainGroupUser object
	 */
	public void setDomainGroupUser(DomainGroupUser user) {
		dgUser = user;
	}

	/**
	 * Sets a dynamicSubgroupsUser object
	 */
	public void setDynamicSubgroupsUser(DynamicSubgroupsUser user) {
		subgroupsUser = user;
	}

	/**
	 * Sets a CoordinatorElector object
	 */
	public void setCoordinatorElector(CoordinatorElector elector) {
		coordinatorElector = elector;
	}

	/**
	 * Sets a propertiesListener object
	 */
	public void setPropertiesListener(PropertiesListener listener) {
		propertiesListener = listener;
	}

	/**
	 * Notifies the domain group user that the domain was accepted
	 */
	public void domainAccepted(int newViewId) {
		// An exception thrown by the user callback is reported through Error.unhandledException,
		// not propagated to the domain code. The same pattern holds for every forwarding method
		// here.
		if (dgUser != null) {
			try {
				dgUser.domainAccepted(newViewId);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Notifies the domain group user that the member was expulsed
	 */
	public void domainExpulsed(DomainExpulsionReason reason) {
		if (dgUser != null) {
			try {
				dgUser.domainExpulsed(reason);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Notifies the domain group user that the state was obtained
	 */
	public void stateObtained(boolean stateTransferAvailable) {
		if (dgUser != null) {
			try {
				dgUser.stateObtained(stateTransferAvailable);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Notifies the domain group user about an offending subgroup
	 */
	public void offendingSubgroup(int subgroupId, String subgroupName) {
		if (dgUser != null) {
			try {
				dgUser.offendingSubgroup(subgroupId, subgroupName);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Checks if coordinatorElector is established
	 */
	public boolean supportsCoordinatorElection() {
		return coordinatorElector != null;
	}

	/**
	 * Returns the coordinator depending on coordinatorsInfo
	 */
	public int getCoordinator(int subgroup,
			CoordinatorInformation coordinatorsInfo[]) {
		// There is no null check here, so callers must check supportsCoordinatorElection first. If
		// the elector throws, 0 is returned.
		int result = 0;
		try {
			result = coordinatorElector.getCoordinator(subgroup,
					coordinatorsInfo);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
		return result;
	}

	/**
	 * Informs the listener that the properties of a member were updated
	 */
	public void propertiesUpdated(int member) {
		if (propertiesListener != null) {
			try {
				propertiesListener.propertiesUpdated(member);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Checks if dynamic behaviour is allowed
	 */
	public boolean supportsDynamicBehaviour() {
		return subgroupsUser != null;
	}

	/**
	 * Asks the dynamic subgroups user to accept a subgroup
	 */
	public GroupMember acceptSubgroup(int newSubgroupId,
			DynamicSubgroupInfo info) {
		// There is no null check here, so callers must check supportsDynamicBehaviour first. If
		// the user throws, null is returned as the handler.
		GroupMember result = null;
		try {
			result = subgroupsUser.acceptSubgroup(newSubgroupId, info);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
		return result;
	}

	/**
	 * Notifies the dynamic subgroups user about the creation of a new subgroup
	 */
	public GroupMember subgroupCreated(int creatorId, int newSubgroupId,
			DynamicSubgroupInfo info) {
		// If the user throws, null is returned, and the caller wraps that null handler.
		GroupMember result = null;
		try {
			result = subgroupsUser.subgroupCreated(creatorId, newSubgroupId,
					info);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
		return result;
	}

	/**
	 * Notifies the dynamic subgroups user about the removal of a subgroup
	 */
	public void subgroupRemoved(int creatorId, int removedSubgroupId,
			DynamicSubgroupInfo info) {
		// This also requires a registered DynamicSubgroupsUser. A failure is only reported, so the
		// caller still unregisters the subgroup.
		try {
			subgroupsUser.subgroupRemoved(creatorId, removedSubgroupId, info);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
	}
}
