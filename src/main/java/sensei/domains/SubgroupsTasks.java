package sensei.domains;

import java.util.HashMap;
import java.util.Map;

import sensei.middleware.domains.PhaseCoordination;
import sensei.middleware.domains.PhaseCoordinationHolder;
import sensei.middleware.domains.State;
import sensei.middleware.domains.SubgroupCoordination;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;
import sensei.util.IntWrapper;

/**
 * Tasks to be run on subgroups, used by {@link SubgroupsManager}.
 */

class SubgroupsTasks {
	/** Some actions are done in case of new members. */
	PostMemberAcceptanceTask postMemberAcceptanceTask;

	/** Maintains installation of views on subgroups. */
	InstallViewTask installViewTask = new InstallViewTask();

	/** Manages state of views being changed on subgroups. */
	ChangeViewTask changeViewTask = new ChangeViewTask();

	/** Sends p2p messages to subgroups. */
	SendMessageTask sendMessageTask = new SendMessageTask();

	/** Sends broadcast messages to subgroups. */
	CastMessageTask castMessageTask = new CastMessageTask();

	/** Notifies subgroups that the local member was expelled. */
	PostMemberExpulsionTask postMemberExpulsionTask = new PostMemberExpulsionTask();

	/** Starts the transfer of state. */
	StartTransferTask startTransferTask = new StartTransferTask();
	
	/** Stops transfer of state. */
	StopTransferTask stopTransferTask = new StopTransferTask();

	/** Synchronizes transfer of state of joiners. */
	SyncTransferTask syncTransferTask = new SyncTransferTask();

	/** Interrupts transfer of state. */
	InterruptTransferTask interruptTransferTask = new InterruptTransferTask();
	
	/** Continues transfer of state. */
	ContinueTransferTask continueTransferTask = new ContinueTransferTask();

	/** Gets the state of a subgroup. */
	GetStateTask getStateTask = new GetStateTask();

	/** Sends the state of a subgroup. */
	SendStateTask sendStateTask = new SendStateTask();

	/** Creates the tasks. */
	public SubgroupsTasks() {
	}

	/** Frees resources taken up by the tasks. */
	public synchronized void freeResources() {
		// Called by SubgroupsManager.freeResources() after its clear(). Every task-based operation
		// fails once these fields are null.
		postMemberAcceptanceTask = null;
		installViewTask = null;
		changeViewTask = null;
		sendMessageTask = null;
		castMessageTask = null;
		postMemberExpulsionTask = null;
		startTransferTask = null;
		stopTransferTask = null;
		syncTransferTask = null;
		interruptTransferTask = null;
		continueTransferTask = null;
		getStateTask = null;
		sendStateTask = null;		
	}

	/** Callbacks used for accepting state to subgroups. */
	interface StateTransferTask {
		/** 
		 * Calls a state transfer operation on a given subgroup.
		 * @param subgroupId the subgroup's id.
		 * @param subgroup the group member itself.
		 * @param coordination the current phase coordination of the subgroup.
		 * @return the updated coordination.
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coordination) throws Exception;
	}

	/** Callbacks run over groups. */
	interface Task {
		/** 
		 * Runs a task over a group.
		 * @param group the group to run the task on.
		 */
		public void call(STGroupMember group) throws Exception;
	}

	/** Task to be run after the local member is accepted. */
	class PostMemberAcceptanceTask implements Task {
		/**
		 * These fields are filled at construction, and view is later replaced by installView()
		 * through set().
		 */
		int identity;
		GroupHandler handler;
		View view;
	
		/** Initializes info for after acceptance task. */
		public PostMemberAcceptanceTask(int identity, GroupHandler handler, View view) {
			this.identity = identity;
			this.handler = handler;
			this.view = view;
		}

		/** Sets a new view to be used after acceptance. */
		public void set(View view) {
			this.view = view;
		}

		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			// The view used is the last one set, so subgroups registered late are accepted with
			// the current view, not the joining one.
			subgroup.memberAccepted(identity, handler, view);
		}
	}

	class AssumeStateTask implements Task {
		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.assumeState();
		}
	}

	/** Task to be run after the local member is excluded. */
	class PostMemberExpulsionTask implements Task {
		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.excludedFromGroup();
		}		
	}

	/** Task to be run to install views on subgroups. */
	class InstallViewTask implements Task {
		View view;

		/** Sets up a new view for installation. */
		public void set(View view) {
			this.view = view;
		}

		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.installView(this.view);
		}

	}

	/** Task to be run to change view on subgroups. */
	class ChangeViewTask implements Task {
		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.changingView();
		}
	}

	/** Task to be run to send p2p messages to subgroups. */
	class SendMessageTask implements Task {
		int source;
		Message m;

		/** Sets up the message to deliver and its source. */
		public void set(int source, Message m) {
			this.source = source;
			this.m = m;
		}

		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.processPTPMessage(this.source, this.m);
		}
	}

	/** Task to be run to send broadcast messages to subgroups. */
	class CastMessageTask implements Task {
		int source;
		Message m;
	
		/** Sets up the message to deliver and its source. */
		public void set(int source, Message m) {
			this.source = source;
			this.m = m;
		}
	
		/**
		 * @see SubgroupsTasks.Task#call(STGroupMember)
		 */
		public void call(STGroupMember subgroup) throws Exception {
			subgroup.processCastMessage(this.source, this.m);
		}
	}

	/**
	 * Extended version of tasks with phase coordinations.
	 * It keeps track of phases coordination changes.
	 */
	abstract class TaskWithPhase implements StateTransferTask {
		/**
		 * Simple holder used to change the phase 
		 * coordination's state of a subgroup as it executes its operations.
		 */
		PhaseCoordinationHolder phaseHolder = new PhaseCoordinationHolder();

		/** Runs the task on a subgroup, returning its updated phase coordination. */
		public abstract PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception;
	}

	/** 
	 * Starts state transfer on a given subgroup.
	 */
	class StartTransferTask extends TaskWithPhase {
		/**
		 * This single-element array is reused on every start. It is passed to each subgroup by
		 * reference and overwritten by the next set().
		 */
		int[] targets = new int[1];

		/** Sets the target member of the transfer. */
		public void set(int target) {
			this.targets[0] = target;
		}

		/**
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination)
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// The shared holder is loaded with this subgroup's coordination before each call.
			// Otherwise the value left by the previous subgroup would be passed on. The subgroup
			// may replace the value, which is then returned.
			phaseHolder.value = coord;
			subgroup.startTransfer(targets, phaseHolder);
			return phaseHolder.value;
		}
	}

	/** 
	 * Stops state transfer on a given subgroup.
	 */
	class StopTransferTask implements StateTransferTask {
		int[] joinings;
		boolean finished;

		/**
		 * Sets up the joining members.
		 * @param joinings the joining members' identities.
		 * @param finished flag passed on to each subgroup.
		 */
		public void set(int[] joinings, boolean finished) {
			// The array is kept by reference. The manager passes its reused singleArray here, so
			// the contents can change between calls.
			this.joinings = joinings;
			this.finished = finished;
		}
		
		/** 
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination) 
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// The subgroup gets no holder here, so this task always leaves the phase unchanged.
			subgroup.stopTransfer(this.joinings, this.finished);
			return coord;
		}
	}

	/** 
	 * Synchronizes state transfer.
	 */
	class SyncTransferTask extends TaskWithPhase {
		int coordinator;
	
		/** Sets up coordinator's identity. */
		public void set(int coordinator) {
			this.coordinator = coordinator;
		}
		
		/**
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination)
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// The holder is reset per subgroup for the same reason as in StartTransferTask.
			phaseHolder.value = coord;
			subgroup.syncTransfer(this.coordinator, phaseHolder);
			return phaseHolder.value;
		}
	}

	/** Interrupts state transfer. */
	class InterruptTransferTask extends TaskWithPhase {
		/**
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination)
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// The holder is reset per subgroup for the same reason as in StartTransferTask.
			phaseHolder.value = coord;
			subgroup.interruptTransfer(phaseHolder);
			return phaseHolder.value;
		}
	}

	/** Continues state transfer. */
	class ContinueTransferTask extends TaskWithPhase {
		int[] joinings;
		Map joiningCoords;

		/** 
		 * Sets up the identities of joining members and their coordinations.
		 * @param joiningMembers identities of joining members. 
		 * @param joiningCoords coordinations of every joining member.
		 */
		public void set(int[] joiningMembers, Map joiningCoords) {
			this.joinings = joiningMembers;
			this.joiningCoords = joiningCoords;
		}

		/**
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination)
		 */
		public PhaseCoordination call(IntWrapper subgroupId, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// joiningCoords is keyed by subgroup id and must not be null. A subgroup with no entry
			// receives a null joining phase.
			SubgroupCoordination subgroupCoord = (SubgroupCoordination)joiningCoords.get(subgroupId);
			PhaseCoordination jc = (subgroupCoord == null) ? null : subgroupCoord.phase;
			phaseHolder.value = coord;
			subgroup.continueTransfer(joinings, phaseHolder, jc);
			return phaseHolder.value;
		}
	}

	/** Task used to gather the state of every subgroup. */
	class GetStateTask extends TaskWithPhase {
		/** Collected state. */
		Map state;

		/**
		 * Initializes this task.
		 */
		GetStateTask() {
		}
		
		/** Resets the hash map. */
		public void reset() {
			// A new map is created instead of clearing the old one, so a map handed out by
			// getState() stays as it was.
			state = new HashMap();
		}
		
		/**
		 * @see SubgroupsTasks.StateTransferTask#call(IntWrapper, STGroupMember, PhaseCoordination)
		 */
		public PhaseCoordination call(IntWrapper id, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			phaseHolder.value = coord;
			State s = subgroup.getState(phaseHolder); 
			// States are keyed by the coordination map's own id object. The map returned by
			// GetStateTask.getState() can therefore be looked up with IntWrapper keys, as
			// SendStateTask does.
			state.put(id, s);
			return phaseHolder.value;
		}

		/** Gets the collected states, mapped by subgroup id. */
		public Map getState() {
			return state;
		}
	}

	/** Task used to send the state to each subgroup. */
	class SendStateTask implements StateTransferTask {
		/** States to send, mapped by subgroup id. */
		Map states;

		/** Sets the state to send. */
		public void setState(Map states) {
			this.states = states;
		}

		public PhaseCoordination call(IntWrapper id, STGroupMember subgroup, PhaseCoordination coord) throws Exception {
			// A subgroup with no state in the map is skipped, and its phase is still returned
			// unchanged.
			State state = (State)states.get(id);
			if (state != null) {
				// The coordination is passed directly rather than through a holder, so this task
				// never changes the phase.
				subgroup.setState(state, coord);
			}
			return coord;
		}
	} 
}
