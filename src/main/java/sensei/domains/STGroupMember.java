/*
 * Gives the domain code one abstract surface for every kind of subgroup member.
 * DomainGroupHandlerImpl.registerSubgroup builds one with createSTGroupMember and hands it to the
 * subgroups manager. Each step may throw, and the domain code turns the failure into an expulsion.
 */
package sensei.domains;

import sensei.middleware.domains.Checkpointable;
import sensei.middleware.domains.DomainsNarrower;
import sensei.middleware.domains.PhaseCoordination;
import sensei.middleware.domains.PhaseCoordinationHolder;
import sensei.middleware.domains.State;
import sensei.middleware.domains.StateTransferType;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * A subgroup member as the domain sees it: the group callbacks plus the steps of the state
 * transfer, whatever the kind of the application's member.
 */
abstract class STGroupMember {
	/**
	 * Wraps a member: Checkpointable members (extended or not) get their state transferred, any
	 * other member, null included, is stateless.
	 */
	static STGroupMember createSTGroupMember(GroupMember member) {
		// Narrowing yields null when the member is not Checkpointable, and that choice selects the
		// stateless wrapper.
		Checkpointable checkpointable = DomainsNarrower.toCheckpointable(member);
		if (checkpointable != null) {
			return new STGroupMemberCheckpointable(checkpointable);
		}
		return new STGroupMemberStateless(member);
	}

	public abstract GroupMember getGroupMember();

	/**
	 * Tells whether this member's subgroup takes part in a state transfer.
	 */
	public abstract boolean needsTransfer();

	public abstract StateTransferType getStateTransferType();

	public abstract void freeResources();

	public abstract void processPTPMessage(int sender, Message m) throws Exception;

	public abstract void processCastMessage(int sender, Message m) throws Exception;

	public abstract void memberAccepted(int sender, GroupHandler group, View v) throws Exception;

	public abstract void changingView() throws Exception;

	public abstract void installView(View newview) throws Exception;

	public abstract void excludedFromGroup() throws Exception;

	public abstract void assumeState() throws Exception;

	public abstract void startTransfer(int[] members, PhaseCoordinationHolder currentPhase) throws Exception;

	public abstract State getState(PhaseCoordinationHolder currentPhase) throws Exception;

	public abstract void setState(State state, PhaseCoordination nextPhaseCoordination) throws Exception;

	/**
	 * abort tells the member whether the transfer ended early; DomainGroupHandlerImpl passes false
	 * after its last MessageS.
	 */
	public abstract void stopTransfer(int[] members, boolean abort) throws Exception;

	public abstract void syncTransfer(int member, PhaseCoordinationHolder nextPhaseCoordination) throws Exception;

	public abstract void interruptTransfer(PhaseCoordinationHolder nextPhaseCoordination) throws Exception;

	public abstract void continueTransfer(int[] members, PhaseCoordinationHolder currentPhase, PhaseCoordination nextPhaseCoordination) throws Exception;
}
