package sensei.domains;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.SubgroupCoordination;
import sensei.middleware.domains.SubgroupProperties;
import sensei.middleware.domains.SubgroupsHandlerException;
import sensei.middleware.domains.SubgroupsHandlerExceptionReason;
import sensei.middleware.gms.GMSnarrower;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;
import sensei.middleware.util.ObjectsHandling;
import sensei.util.IntWrapper;

/**
 * Can be used to handle a set of subgroups.
 */

class SubgroupsManager extends SubgroupsTasks {
	/**
	 * Maps group members of subgroups to their ids.
	 */
	Map existingGroups = new HashMap();

	/** Maps id to the associated subgroup info. */
	SortedMap subgroups = new TreeMap();

	/** Array with all the subgroups info. Maintained updated. */
	SubgroupProperties[] subgroupProperties = null;

	/** Single array. */
	int[] singleArray = new int[1];

	/** Wrapper. */
	IntWrapper wrapper = new IntWrapper();

	/** Initiates data structures. */
	public SubgroupsManager() {
	}

	/** Frees resources. */
	public synchronized void freeResources() {
		// The null check on subgroups makes a second call a no-op. clear() must run before
		// super.freeResources(), since it still walks the subgroups map. After this, every other
		// method fails on the nulled fields.
		if (subgroups != null) {
			clear();
			super.freeResources();
			subgroups = null;
			wrapper = null;
			existingGroups.clear();
			existingGroups = null;
		}
	}

	/** Clears all the registered subgroups. */
	public synchronized void clear() {
		// Drops the cached properties array so the next getSubgroupProperties() rebuilds it, here
		// as an empty array.
		subgroupProperties = null;
		// Each subgroup's resources are freed before the map is emptied, because once cleared the
		// entries can no longer be reached.
		for (Iterator iter = subgroups.values().iterator(); iter.hasNext();) {
			SubgroupInfo subgr = (SubgroupInfo)iter.next();
			freeResourcesOnSubgroup(subgr);
		}
		subgroups.clear();
		existingGroups.clear();
	}

	/** 
	 * Tells if given subgroup is registered within this set of subgroups.
	 * @param id the subgroup's id.
	 * @return true iif the subgroup was registered, false elsewhere.
	 */
	public synchronized boolean containsSubgroup(int id) {
		// The shared wrapper is reused as the lookup key to avoid allocating one. It is mutated,
		// so every use must hold this object's lock.
		wrapper.i = id;
		return subgroups.containsKey(wrapper);
	}

	/**
	 * Check if the subgroups described are the same as the ones in the
	 * manager.
	 * @param _info the subgroups to check.
	 */
	public synchronized boolean checkStaticSubgroups(SubgroupProperties[] _info) {
		// An empty array returns true. Subgroups registered here but absent from _info never make
		// the check fail.
		for (int i = _info.length; i-- > 0;) {
			// Checks if it is a dynamic subgroup.
			SubgroupProperties info = _info[i];
			// Ids above 65535 count as dynamic and are skipped. For example, 65536 is skipped
			// while 65535 must match in both id and state transfer type.
			if (info.id > 65535) {
				continue;
			}

			// Looks for the static subgroup.
			wrapper.i = info.id;
			SubgroupInfo subgroupInfo = (SubgroupInfo)subgroups.get(wrapper);
			if (subgroupInfo != null // check id
					&& subgroupInfo.subgroup.getStateTransferType() == info.type) {// check type
				continue;
			}

			// If here, didn't pass one of the tests.
			return false;
		}
		return true;
	}

	/**
	 * Returns the properties of all the subgroups registered.
	 * @return an array with the properties, each position containing
	 * the properties of each subgroup.
	 */
	public synchronized SubgroupProperties[] getSubgroupProperties() {
		// The array is built lazily and cached until registerSubgroup, unregisterSubgroup or clear
		// resets it. Callers receive the cached array itself, so changing it affects later
		// callers.
		if (subgroupProperties == null) {
			int size = subgroups.size();
			subgroupProperties = new SubgroupProperties[size];
			if (size > 0) {
				// Entries come in the sorted map's key order, so positions follow the subgroup ids
				// rather than registration order.
				int i = 0;
				for (Iterator iterator = subgroups.entrySet().iterator();iterator.hasNext();) {
					Map.Entry entry = (Map.Entry)iterator.next();
					IntWrapper id = (IntWrapper)entry.getKey();
					SubgroupInfo info = (SubgroupInfo)entry.getValue();
					subgroupProperties[i++] = new SubgroupProperties(id.i, 
							info.info, info.subgroup.getStateTransferType());
				}
			}
		}
		return subgroupProperties;
	}

	/**
	 * Returns an array with all the identities of subgroups currently being
	 * handled by this manager.
	 */
	public synchronized int[] getSubgroups() {
		// Ids come in the sorted map's key order. With no subgroups this returns a zero-length
		// array, never null.
		int size = subgroups.size();
		int[] ids = new int[size];
		if (size > 0) {
			int i = 0;
			for (Iterator iterator = subgroups.keySet().iterator();iterator.hasNext();) {
				IntWrapper id = (IntWrapper)iterator.next();
				ids[i++] = id.i;
			}
		}
		return ids;
	}

	/** Returns the subgroup wrapper with the given identity, or null if none found. */
	GroupMember getSubgroup(int id) {
		// Not synchronized, yet it mutates the shared wrapper, so callers must already hold this
		// object's lock.
		wrapper.i = id;
		SubgroupInfo subInfo = (SubgroupInfo)subgroups.get(wrapper);
		return (subInfo == null) ? null : subInfo.subgroup.getGroupMember();
	}

	/**
	 * Returns the identity of a subgroup given its group member.
	 * @param subgroup the subgroup's group member.
	 * @return the subgroup identity, or 0 if none found.
	 */
	public synchronized int getSubgroupId(GroupMember subgroup) {
		// The hash lookup finds the member only when it is equal to the registered key. Otherwise
		// the slower equivalence scan is used.
		Object o = existingGroups.get(subgroup);
		if (o == null) {
			return searchSubgroupId(subgroup);
		}
		else {
			return ((IntWrapper)o).i;
		}
	}

	/** Searches for the given group member on the map. */
	int searchSubgroupId(GroupMember subgroup) {
		// This is a linear scan over every registered member. It returns 0 when nothing is
		// equivalent.
		for (Iterator iter = existingGroups.entrySet().iterator();iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			GroupMember gm = GMSnarrower.toGroupMember(entry.getKey());
			// Checks equivalence rather than plain object equality.
			if (ObjectsHandling.areEquivalent(subgroup, gm)) {
				return ((IntWrapper)entry.getValue()).i;
			}
		}
		return 0;
	}

	/** 
	 * Registers a subgroup on this manager.
	 * @param id the subgroup's identity.
	 * @param subgroup the subgroup handler.
	 * @param info info about the dynamic subgroup registered.
	 */
	public void registerSubgroup(int id, STGroupMember subgroup, DynamicSubgroupInfo info) throws SubgroupsHandlerException, SubgroupException {
		// A fresh wrapper is needed because the key is stored in the maps. The shared wrapper
		// changes on every lookup.
		registerSubgroup(new IntWrapper(id), subgroup, info);
	}

	/** 
	 * Registers a subgroup on this manager.
	 * @param id the subgroup's identity.
	 * @param subgroup the subgroup handler.
	 * @param info info about the dynamic subgroup registered.
	 */
	public synchronized void registerSubgroup(IntWrapper id, STGroupMember subgroup, DynamicSubgroupInfo info) throws SubgroupsHandlerException, SubgroupException {
		// A duplicate id is rejected before any map is touched, so a failed registration leaves
		// the manager unchanged.
		if (subgroups.containsKey(id)) {
			throw new SubgroupsHandlerException(SubgroupsHandlerExceptionReason.SubgroupIdAlreadyInUse);
		}
		subgroups.put(id, new SubgroupInfo(subgroup, info));
		// Keyed by group member, so registering one member under two ids keeps only the later id
		// here.
		existingGroups.put(subgroup.getGroupMember(), id);
		subgroupProperties = null;
		// This task exists only once memberAccepted() has run. A subgroup registered after
		// acceptance is told at once, with the latest installed view. If the call throws, the
		// subgroup stays registered.
		if (postMemberAcceptanceTask != null) {
			try {
				postMemberAcceptanceTask.call(subgroup);
			}
			catch (Exception e) {
				throw new SubgroupException(id.i, e);
			}
		}
	}

	/** Unregisters the subgroup with a given identity, if found. */
	public synchronized void unregisterSubgroup(int id) throws SubgroupException {
		// Unregisters the subgroup.
		wrapper.i = id;
		// The subgroup leaves both maps before it is told of its expulsion.
		SubgroupInfo subgr = (SubgroupInfo)subgroups.remove(wrapper);
		if (subgr != null) {
			// Removes the subgroup.
			existingGroups.remove(subgr.subgroup.getGroupMember());
			try {
				// This needs the task field still set, so it must not run after freeResources().
				postMemberExpulsionTask.call(subgr.subgroup);
			}
			catch (Exception e) {
				throw new SubgroupException(id, e);
			}
			finally {
				freeResourcesOnSubgroup(subgr);
				subgroupProperties = null;
			}
		}
	}

	/** Frees resources used up on a given subgroup. */
	void freeResourcesOnSubgroup(SubgroupInfo subgr) {
		// After this the SubgroupInfo holds a null subgroup, so it must no longer be reachable
		// from the subgroups map.
		if (subgr != null) {
			subgr.info = null;
			subgr.subgroup.freeResources();
			subgr.subgroup = null;
		}
	}

	/**
	 * Initializes the coordinations of every subgroup that needs
	 * state transfer.
	 * @throws SubgroupException if any subgroup returned an exception.
	 */
	public synchronized CoordinationsMap initCoordinations() throws SubgroupException {
		// Only subgroups reporting needsTransfer() get a coordination, each starting with a null
		// phase. The first subgroup that throws aborts the whole build.
		Map coords = new HashMap(subgroups.size());
		for (Iterator iter = subgroups.entrySet().iterator();iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IntWrapper id = (IntWrapper)entry.getKey();
			SubgroupInfo subgr = (SubgroupInfo)entry.getValue();
			if (needsTransfer(id.i, subgr)) {
				coords.put(id, new SubgroupCoordination(id.i, null));
			}
		}
		return new CoordinationsMap(coords, false);
	}

	/**
	 * Checks if a subgroup needs transfer.
	 * @param id the subgroup's id.
	 * @param subgr the subgroup
	 * @return true if it needs transfer, false elsewhere.
	 * @throws SubgroupException if the subgroup returned an exception.
	 */
	boolean needsTransfer(int id, SubgroupInfo subgr) throws SubgroupException {
		try {
			return subgr.subgroup.needsTransfer();
		}
		catch (Exception e) {
			throw new SubgroupException(id, e);
		}
	}

	/**
	 * Builds a new coordinations map for the subgroups currently needing
	 * transfer, keeping the phases found in the given map.
	 * @param coords the coordinations map to take the phases from.
	 * @return the updated coordination map.
	 */
	public synchronized CoordinationsMap checkDynamicCoordinations(CoordinationsMap coords) throws SubgroupException {
		// The map is rebuilt from the current subgroups. Removed subgroups, and those no longer
		// needing transfer, drop out. The others keep the phase found in coords for their id.
		Map newCoords = new HashMap(subgroups.size());		
		for (Iterator iter = subgroups.entrySet().iterator();iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			IntWrapper id = (IntWrapper)entry.getKey();
			SubgroupInfo subgr = (SubgroupInfo)entry.getValue();
			if (needsTransfer(id.i, subgr)) {
				SubgroupCoordination subgroupCoord = new SubgroupCoordination(id.i, coords.getPhase(id));
				newCoords.put(id, subgroupCoord);
			}
		}
		return new CoordinationsMap(newCoords, false);
	}

	/**
	 * Notifies each subgroup that the local member has been expelled from the
	 * group.
	 * @throws SubgroupException if a subgroup returned an exception.
	 */
	public synchronized void memberExpulsed() throws SubgroupException {
		// A new task is built for each call instead of using the shared postMemberExpulsionTask
		// field.
		callSubgroups(new PostMemberExpulsionTask());
	}

	/**
	 * Notifies each subgroup that the local member has been accepted into the
	 * group.
	 * @throws SubgroupException if a subgroup returned an exception.
	 */
	public synchronized void memberAccepted(int memberId, GroupHandler groupHandler, View joiningView) throws SubgroupException {
		// The task is kept so that later registerSubgroup() and installView() calls reuse the same
		// identity and handler.
		postMemberAcceptanceTask = new PostMemberAcceptanceTask(memberId, groupHandler, joiningView);
		callSubgroups(postMemberAcceptanceTask);
	}

	/**
	 * Notifies each subgroup that a view is being changed.
	 * @throws SubgroupException if a subgroup returned an exception.
	 */
	public synchronized void changingView() throws SubgroupException {
		callSubgroups(changeViewTask);
	}

	/** Installs a new view on each subgroup. */
	public synchronized void installView(View view) throws SubgroupException {
		installViewTask.set(view);
		// memberAccepted() must have run before the first installView(), since only it creates
		// postMemberAcceptanceTask.
		postMemberAcceptanceTask.set(view);
		callSubgroups(installViewTask);
	}

	/** Sends a point to point message to every subgroup. */
	public synchronized void sendMessage(int source, Message m) throws SubgroupException {
		// The shared task is configured and then run, which relies on this method holding the
		// lock.
		this.sendMessageTask.set(source, m);
		callSubgroups(sendMessageTask);
	}

	/** Sends a point to point message to an specific subgroup. */
	public synchronized void sendMessage(int subgroupId, int source, Message m) throws SubgroupException {
		this.sendMessageTask.set(source, m);
		callSubgroup(subgroupId, sendMessageTask);
	}

	/** Sends a broadcast message to every subgroup. */
	public synchronized void castMessage(int source, Message m) throws SubgroupException {
		this.castMessageTask.set(source, m);
		callSubgroups(castMessageTask);
	}

	/** Sends a broadcast message to an specific subgroup. */
	public synchronized void castMessage(int subgroupId, int source, Message m) throws SubgroupException {
		this.castMessageTask.set(source, m);
		callSubgroup(subgroupId, castMessageTask);
	}

	/** Starts the transfer of state to the joining member on each subgroup. */
	public synchronized void startTransfer(int joiningMember, CoordinationsMap coords) throws SubgroupException {
		startTransferTask.set(joiningMember);
		callSubgroups(startTransferTask, coords, true);
	}

	/** Assumes the state of the local subgroups. */
	public synchronized void assumeState() throws SubgroupException {
		callSubgroups(new AssumeStateTask());
	}

	/** Stops transfer of state to a joining member. */
	public synchronized void stopTransfer(int joiningMember, CoordinationsMap coords, boolean stopBroadcasts) throws SubgroupException {
		// singleArray is shared and is stored by reference inside stopTransferTask, so its content
		// changes on the next single-member call.
		singleArray[0] = joiningMember;
		stopTransfer(singleArray, coords, stopBroadcasts);
	}

	/** Stops transfer of state to the given joining members. */
	public synchronized void stopTransfer(int[] joiningMembers, CoordinationsMap coords, boolean stopBroadcasts) throws SubgroupException {
		// Stops transfer on each corresponding subgroup.
		stopTransferTask.set(joiningMembers, stopBroadcasts);
		callSubgroups(stopTransferTask, coords, true);
	}

	/** Synchronizes transfer of state on each subgroup. */
	public synchronized void syncTransfer(int joiningLastMsgId, CoordinationsMap coords) throws SubgroupException {
		syncTransferTask.set(joiningLastMsgId);
		callSubgroups(syncTransferTask, coords, true);
	}

	/** Interrupts the transfer of states to all the joining members. */
	public synchronized void interruptTransfer(CoordinationsMap coords) throws SubgroupException {
		// With callAll false, only subgroups whose coordination is still valid are interrupted.
		callSubgroups(interruptTransferTask, coords, false);
	}

	/** Continues transfer of state of the joining member. */
	public synchronized void continueTransfer(int joiningMemberId, 
			CoordinationsMap coords, Map lastJoiningState) throws SubgroupException {
		// This reuses the shared singleArray, which continueTransferTask keeps by reference.
		singleArray[0] = joiningMemberId;
		continueTransfer(singleArray, coords, lastJoiningState);
	}

	/** Continues transfer of state of all the joining members. */
	public synchronized void continueTransfer(int[] joiningMembersIds, 
			CoordinationsMap coords, Map lastJoiningState) throws SubgroupException {
		continueTransferTask.set(joiningMembersIds, lastJoiningState);
		callSubgroups(continueTransferTask, coords, true);
	}

	/** Gets the state of the subgroups. */
	public synchronized Map getState(CoordinationsMap coords) throws SubgroupException {
		// The reset gives each call a new map, so a map returned earlier is never refilled.
		getStateTask.reset();
		callSubgroups(getStateTask, coords, false);
		return getStateTask.getState();
	}

	/** Sends states to each subgroup. */
	public synchronized void sendState(Map states, CoordinationsMap coords) throws SubgroupException {
		sendStateTask.setState(states);
		callSubgroups(sendStateTask, coords, true);
	}

	/** Calls a given subgroup with a task. */
	void callSubgroup(int id, Task task) throws SubgroupException {
		// An unknown id is silently ignored, with no task run and no exception.
		wrapper.i = id;
		SubgroupInfo subgr = (SubgroupInfo)subgroups.get(wrapper);
		if (subgr != null) {
			try {
				task.call(subgr.subgroup);
			}
			catch (Exception e) {
				throw new SubgroupException(id, e);
			}
		}
	}

	/** Calls every subgroup with a given task. */
	void callSubgroups(Task task) throws SubgroupException {
		// Calls the group members until an exception is found.
		for (Iterator iter = subgroups.entrySet().iterator();iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			SubgroupInfo subgr = (SubgroupInfo)entry.getValue();
			try {
				task.call(subgr.subgroup);
			}
			catch (Exception e) {
				IntWrapper id = (IntWrapper)entry.getKey();
				throw new SubgroupException(id.i, e);
			}
		}
	} 

	/**
	 * Calls the required subgroups with a given task.
	 * The coordinations map is checked for coordinations with which
	 * the group member must be called. If there is no 
	 * coordination for that group member, it is not called.
	 * Unless callAll is set, only subgroups with a valid coordination
	 * are called.
	 */
	void callSubgroups(StateTransferTask task, 
			CoordinationsMap coords, boolean callAll) throws SubgroupException {
		// Simple termination rules (optimization).
		if (callAll || coords.anyValidCoordination) {
			// Resets the level of coordination.
			coords.resetValidity();
			// Iterates on every coordination, calling coordination.
			Map coordMap = coords.coordinationsMap;
			// Only subgroups with an entry in the coordinations map are ever called. Validity is
			// reset first and rebuilt from each returned phase. When callAll is false and no
			// coordination was valid, nothing runs at all.
			for (Iterator iter = coordMap.entrySet().iterator();iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				IntWrapper id = (IntWrapper)entry.getKey();
				SubgroupInfo subgr = (SubgroupInfo)subgroups.get(id);
				// Coordinations for subgroups unregistered since the map was built are skipped.
				if (subgr != null) { // that is, it hasn't been removed 
					// Calls only if the coordination is valid, unless all must be called.
					SubgroupCoordination coord = (SubgroupCoordination)entry.getValue();
					if (callAll || coords.isValidSubgroupCoordination(coord.phase)) {
						// Calls.
						try {
							// The returned phase is written back into the coordination held by the
							// map, so the next task on this map starts from it.
							coord.phase = task.call(id, subgr.subgroup, coord.phase);
						}
						catch (Exception e) {
							throw new SubgroupException(id.i, e);
						}
						// Updates coordinations' validity.
						coords.updateValidity(coord.phase);
					}
				}
			}
		}
	}

	/** Info kept about a subgroup. */
	class SubgroupInfo {
		/** Subgroup itself. */
		public STGroupMember subgroup;

		/** Info about the dynamic subgroup. */
		public DynamicSubgroupInfo info;

		/** Builds a subgroup. */
		public SubgroupInfo(STGroupMember subgroup, DynamicSubgroupInfo info) {
			this.subgroup = subgroup;
			this.info = info;
		}
	} 
}
