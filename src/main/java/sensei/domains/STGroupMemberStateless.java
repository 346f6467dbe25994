/*
 * Adapts a GroupMember that has no state to STGroupMember. Messages and view callbacks are
 * forwarded to the member unchanged, and needsTransfer reports false. Every state-transfer hook
 * does nothing, leaving the phase holders untouched, and getState returns null.
 */
package sensei.domains;

import sensei.middleware.domains.PhaseCoordination;
import sensei.middleware.domains.PhaseCoordinationHolder;
import sensei.middleware.domains.State;
import sensei.middleware.domains.StateTransferType;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

class STGroupMemberStateless extends STGroupMember
{
  GroupMember groupMember;

  public STGroupMemberStateless(GroupMember member)
  { groupMember = member;
  }

  public GroupMember getGroupMember()
  { return groupMember;
  }

  /**
   * Reports that no state has to be transferred for this member.
   */
  @Override
  public boolean needsTransfer()
  { return false;
  }

  /**
   * The stateless transfer type, in line with needsTransfer returning false.
   */
  public StateTransferType getStateTransferType()
  { return StateTransferType.STT_StatelessTransfer;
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
  {
  }

  public void startTransfer(int[] members, PhaseCoordinationHolder currentPhase) throws Exception
  {
  }

  public State getState(PhaseCoordinationHolder currentPhase) throws Exception
  { return null;
  }

  public void setState(State state, PhaseCoordination nextPhaseCoordination) throws Exception
  {
  }

  public void stopTransfer(int[] members, boolean abort) throws Exception
  { 
  }

  public void syncTransfer(int member, PhaseCoordinationHolder nextPhaseCoordination) throws Exception
  { 
  }

  public void interruptTransfer(PhaseCoordinationHolder nextPhaseCoordination) throws Exception
  {
  }

  public void continueTransfer(int[] members, PhaseCoordinationHolder currentPhase, PhaseCoordination nextPhaseCoordination) throws Exception
  {
  }
}
