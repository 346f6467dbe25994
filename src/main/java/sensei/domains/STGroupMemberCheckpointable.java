/*
 * Adapts a Checkpointable to STGroupMember. Messages and view callbacks go straight to the wrapped
 * member. State transfer is done in one step: getState returns the whole state and sets the phase
 * holder to the shared ended phase, and setState hands the state to the member. The remaining
 * transfer hooks set the holder to the shared start phase or do nothing. assumeState reaches the
 * member only when the member is also an ExtendedCheckpointable.
 */
package sensei.domains;

import sensei.middleware.domains.Checkpointable;
import sensei.middleware.domains.DomainsNarrower;
import sensei.middleware.domains.ExtendedCheckpointable;
import sensei.middleware.domains.PhaseCoordination;
import sensei.middleware.domains.PhaseCoordinationHolder;
import sensei.middleware.domains.State;
import sensei.middleware.domains.StateTransferType;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

class STGroupMemberCheckpointable extends STGroupMember
{
  Checkpointable            groupMember;
  ExtendedCheckpointable    extendedGroupMember;
  StateTransferType         stateTransferType;
  static PhaseCoordination  endedPhase;
  static PhaseCoordination  startPhase;
  
  /**
   * The two phase objects are created once and shared by every instance.
   */
  static
  { endedPhase = new PhaseCoordinationImpl(true);
    startPhase = new PhaseCoordinationImpl(false);
  }

  public STGroupMemberCheckpointable(Checkpointable member)
  { groupMember = member;
    extendedGroupMember = DomainsNarrower.toExtendedCheckpointable(member);
    // A null from the narrower means the member is a plain Checkpointable, so only the basic
    // transfer type applies.
    stateTransferType = extendedGroupMember == null ? StateTransferType.STT_Checkpointable : StateTransferType.STT_ExtendedCheckpointable;
  }

  public GroupMember getGroupMember()
  { return groupMember;
  }

  /**
   * A member of this kind always asks the group for state.
   */
  @Override
  public boolean needsTransfer()
  { return true;
  }

  public StateTransferType getStateTransferType()
  { return stateTransferType;
  }

  public void freeResources()
  { groupMember = null;
  }

  public void processPTPMessage(int sender, Message m) throws Exception
  { groupMember.processPTPMessage(sender, m);
  }

  public void processCastMessage(int sender, Message m) throws Exception
  { groupMember.processCastMessage(sender, m);
  }

  public void memberAccepted(int sender, GroupHandler group, View v) throws Exception
  { groupMember.memberAccepted(sender, group, v);
  }

  public void changingView() throws Exception
  { groupMember.changingView();
  }

  public void installView(View newview) throws Exception
  { groupMember.installView(newview);
  }

  public void excludedFromGroup() throws Exception
  { groupMember.excludedFromGroup();
  }

  public void assumeState() throws Exception
  { if (extendedGroupMember != null)
      extendedGroupMember.assumeState();
  }

  public void startTransfer(int[] members, PhaseCoordinationHolder currentPhase) throws Exception
  { currentPhase.value = startPhase;
  }

  public State getState(PhaseCoordinationHolder currentPhase) throws Exception
  { currentPhase.value = endedPhase;
    return groupMember.getState();
  }

  public void setState(State state, PhaseCoordination nextPhaseCoordination) throws Exception
  { groupMember.setState(state);
  }

  public void stopTransfer(int[] members, boolean abort) throws Exception
  { 
  }

  public void syncTransfer(int member, PhaseCoordinationHolder nextPhaseCoordination) throws Exception
  { 
    // A sync restarts the coordination at the start phase.
    nextPhaseCoordination.value = startPhase;
  }

  public void interruptTransfer(PhaseCoordinationHolder nextPhaseCoordination) throws Exception
  { nextPhaseCoordination.value = startPhase;
  }

  public void continueTransfer(int[] members, PhaseCoordinationHolder currentPhase, PhaseCoordination nextPhaseCoordination) throws Exception
  { currentPhase.value = startPhase;
  }
}
