/*
 * Manages this member's dynamic subgroups, whose ids start at 65536, on top of SubgroupsManager.
 * Creating a subgroup is a cast followed by processing: createSubgroup or castSubgroupCreation
 * casts a create message, and processMessageCreateSubgroup, run on every member, takes the next id
 * from the local counter and registers the subgroup. A local caller of createSubgroup waits on
 * this object's monitor while subgroupsBeingCreated holds its pending STGroupMember under a
 * negative key, until the processed message replaces that entry with the assigned id and calls
 * notifyAll. Removal likewise casts a message, and processMessageRemoveSubgroup informs the user
 * and then unregisters the subgroup.
 */
package sensei.domains;

import java.util.HashMap;
import java.util.Map;

import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.MessageCreateSubgroup;
import sensei.middleware.domains.MessageRemoveSubgroup;
import sensei.middleware.domains.StateTransferType;
import sensei.middleware.domains.SubgroupProperties;
import sensei.middleware.domains.SubgroupsHandlerException;
import sensei.middleware.domains.SubgroupsHandlerExceptionReason;
import sensei.middleware.gms.GroupMember;
import sensei.util.IntWrapper;

/**
 * The class DynamicSubgroupsHandler manages the dynamic behaviour for a group
 * member. Here are the methods to create and remove dynamic subgroups, and
 * methods to start their creation, and to process messages related to dynamic
 * subgroups
 */

class DynamicSubgroupsHandler {
	SubgroupsManager subgroupsManager;
	int thisMemberId;
	DomainsUser user;
	/**
	 * Used to cast the create and remove messages.
	 */
	DomainsFactory messenger;
	// ids above 65535 belong to dynamic subgroups
	int nextSubgroupId = 65536;
	IntWrapper wrapper;
	/**
	 * Keyed by IntWrapper; the value is the pending STGroupMember until processing stores the
	 * assigned id in its place.
	 */
	Map subgroupsBeingCreated;
	/**
	 * Decremented for each local creation, giving temporary keys -1, -2 and so on.
	 */
	int creatorId = 0;

	/**
	 * Constructor
	 */
	public DynamicSubgroupsHandler(int thisMemberId, DomainsUser userInterface,
			SubgroupsManager manager, DomainsFactory factory) {
		messenger = factory;
		this.thisMemberId = thisMemberId;
		user = userInterface;
		subgroupsManager = manager;
		subgroupsBeingCreated = new HashMap();
		wrapper = new IntWrapper();
	}

	/**
	 * The null check turns a second call into a no-op; emptying the map wakes waiting
	 * createSubgroup calls, which then throw MemberExcluded.
	 */
	public void freeResources() {
		if (messenger != null) {
			messenger = null;
			wrapper = null;
			user = null;
			synchronized (this) {
				subgroupsBeingCreated.clear();
				this.notifyAll();
			}
			subgroupsManager = null;
		}
	}

	/**
	 * Gets the value of the nextSubgroupId or 0 if dynamic behaviour is not
	 * allowed
	 */
	public int getNextDynamicSubgroupId() {
		// Zero cannot be mistaken for a real dynamic id, since those start at 65536.
		return (user.supportsDynamicBehaviour()) ? nextSubgroupId : 0;
	}

	/**
	 * Creates the dynamic subgroups of subgroupsProperties
	 */
	public boolean createDynamicSubgroups(int receivedNextSubgroupId,
			SubgroupProperties[] subgroupsProperties) throws SubgroupException {
		// Keeps the larger counter, so with 65540 locally and 65538 received the counter stays
		// 65540.
		nextSubgroupId = Math.max(nextSubgroupId, receivedNextSubgroupId);
		boolean result = true;
		// Walks the array from the end and stops at the first subgroup that fails to be created;
		// static ids and subgroups already known are skipped.
		for (int i = subgroupsProperties.length; result && i-- > 0;) {
			SubgroupProperties p = subgroupsProperties[i];
			if ((p.id > 65535)
					&& (!subgroupsManager.containsSubgroup(p.id))
					&& (result = createDynamicSubgroup(p.id, p.info, p.type))) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * Creates a dynamic subgroup
	 */
	boolean createDynamicSubgroup(int id, DynamicSubgroupInfo info,
			StateTransferType type) throws SubgroupException {
		GroupMember handler = user.acceptSubgroup(id, info);
		STGroupMember member = STGroupMember.createSTGroupMember(handler);
		// A handler whose state transfer type differs from the received one is not registered, and
		// the false result stops the loop in createDynamicSubgroups.
		boolean result = member.getStateTransferType() == type;
		if (result) {
			try {
				subgroupsManager.registerSubgroup(id, member, info);
			}
			catch (SubgroupsHandlerException e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
		return result;
	}

	/**
	 * Casts the message to create a subgroup
	 */
	public void castSubgroupCreation(DynamicSubgroupInfo info)
			throws SubgroupsHandlerException {
		if (!user.supportsDynamicBehaviour()) {
			throw new SubgroupsHandlerException(
					SubgroupsHandlerExceptionReason.DynamicBehaviourNotRegistered);
		}
		try {
			// With creator 0 and no waiting, the sender handles its own message through
			// user.subgroupCreated like every other member.
			messenger.castMessageCreateSubgroup(info, 0, false);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
	}

	/**
	 * Creates a subgroup
	 */
	public int createSubgroup(DynamicSubgroupInfo info, GroupMember handler)
			throws SubgroupsHandlerException, MemberStateException {
		if (!user.supportsDynamicBehaviour()) {
			throw new SubgroupsHandlerException(
					SubgroupsHandlerExceptionReason.DynamicBehaviourNotRegistered);
		}
		int newId = 0;
		IntWrapper id = new IntWrapper(newId);
		try {
			STGroupMember member = STGroupMember.createSTGroupMember(handler);
			synchronized (this) {
				id.i = --creatorId;
				subgroupsBeingCreated.put(id, member);
			}
			// Cast outside the lock so that processMessageCreateSubgroup can take the monitor and
			// replace the entry.
			messenger.castMessageCreateSubgroup(info, id.i, true);
			Object temp;
			// waits until the creation message is received and the member is
			// replaced by the new subgroup id
			while (true) {
				synchronized (this) {
					// The map only becomes empty here through freeResources, because this call's
					// entry is still present while it waits.
					if (subgroupsBeingCreated.isEmpty()) {
						throw new MemberStateException(
								MemberStateExceptionReason.MemberExcluded);
					}
					temp = subgroupsBeingCreated.get(id);
					if (temp != member) {
						newId = ((IntWrapper) temp).i;
						subgroupsBeingCreated.remove(id);
						break;
					}
					try {
						wait();
					}
					catch (InterruptedException e) {
						// An interrupt does not abandon the wait; the loop checks the map again.
						continue;
					}
				}
			}
		}
		catch (MemberStateException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other failure returns 0 and drops the pending entry.
			sensei.util.Error.unhandledException("DOMAINS", e);
			synchronized (this) {
				subgroupsBeingCreated.remove(id);
			}
		}
		return newId;
	}

	/**
	 * Proceses a message to create a subgroup
	 */
	public boolean processMessageCreateSubgroup(int sender,
			MessageCreateSubgroup message) throws SubgroupException {
		boolean result = true;
		if (user.supportsDynamicBehaviour()) {
			// Every member that supports dynamic behaviour consumes one id per processed create
			// message.
			IntWrapper id = new IntWrapper(nextSubgroupId++);
			STGroupMember member = null;
			boolean notify = false;
			// Only the sender's own waiting request swaps its pending STGroupMember for the new
			// id, and put returns that member for registration.
			if ((sender == thisMemberId) && (message.waitReception)) {
				synchronized (this) {
					wrapper.i = message.creatorId;
					member = (STGroupMember) subgroupsBeingCreated.put(wrapper, id);
				}
				notify = true;
			}
			else {
				GroupMember handler = user.subgroupCreated(sender, id.i,
						message.info);
				member = STGroupMember.createSTGroupMember(handler);
			}
			try {
				if (result) {
					subgroupsManager.registerSubgroup(id, member, message.info);
				}
				// Waiters are woken only after registration, so createSubgroup returns an id that
				// is already registered.
				if (notify) {
					synchronized (this) {
						this.notifyAll();
					}
				}
			}
			catch (SubgroupException e) {
				throw e;
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
		return result;
	}

	/**
	 * Removes a subgroup
	 */
	public boolean removeSubgroup(int subgroupToRemove,
			DynamicSubgroupInfo info) throws SubgroupsHandlerException {
		if (!user.supportsDynamicBehaviour()) {
			throw new SubgroupsHandlerException(
					SubgroupsHandlerExceptionReason.DynamicBehaviourNotRegistered);
		}
		// Ids up to 65535 are static subgroups and cannot be removed here.
		if (subgroupToRemove <= 65535) {
			throw new SubgroupsHandlerException(
					SubgroupsHandlerExceptionReason.InvalidDynamicSubgroupId);
		}
		// Nothing is cast when the subgroup is not known locally, and false is returned.
		boolean result = subgroupsManager.containsSubgroup(subgroupToRemove);
		if (result) {
			try {
				messenger.castMessageRemoveSubgroup(subgroupToRemove, info);
			}
			catch (Exception e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
		return result;
	}

	/**
	 * Processes a message to remove a subgroup
	 */
	public void processMessageRemoveSubgroup(int sender,
			MessageRemoveSubgroup message) throws SubgroupException {
		if (user.supportsDynamicBehaviour()) {
			// The user is told before the subgroup is unregistered.
			user.subgroupRemoved(sender, message.subgroupToRemove, message.info);
			subgroupsManager.unregisterSubgroup(message.subgroupToRemove);
		}
	}
}
