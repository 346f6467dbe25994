/*
 * Keeps one communication channel per member of the current group view, ordered by view position,
 * plus per-view bookkeeping of members added, removed and excluded since the view was last
 * consolidated. The constructor builds channels from an initial InternalView. changeMembers merges
 * later membership lists into the channel list, and makeRequestToEveryChannel sends a
 * ChannelRequester over all channels and drops those that fail. getView, getAutoExclusionView and
 * getExcludedMembers read the result back out, while consensus compares surviving installed
 * members with a threshold that consolidateView recomputes as it clears the per-view sets; until
 * it first runs that threshold is 0. The manager stops serving once its own channel fails,
 * stopCommunications is called or freeResources releases everything.
 */
package sensei.gms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import sensei.middleware.gms.InternalView;
import sensei.middleware.gms.SenseiGMSMember;
import sensei.middleware.util.ObjectsHandling;
import sensei.util.IntWrapper;

class CommunicationChannelsManager {

    /***************************************************************************
	 * Fields
	 **************************************************************************/
    List channels;
    /**
     * Ids of members that currently have a channel; addNewChannel and removeChannel keep it in
     * step with channels.
     */
    Set validMembers;
    /**
     * Ids joined since the last consolidateView; they are reported as new members and subtracted
     * in consensus.
     */
    Set addedMembers;
    /**
     * Ids whose channel was removed since the last consolidateView; changeMembers skips them, so
     * they are not re-added within the same view.
     */
    Set faultyMembers;
    /**
     * Removed ids that were not new in this view, in removal order.
     */
    List excludedMembers;
    int thisMember;
    boolean validManager;
    /**
     * Set when a send drops a failing channel, cleared when getView builds a view.
     */
    boolean newFaultyMembers;
    boolean activeCommunications;
    /**
     * Scratch lookup keys, overwritten with an id before each set lookup; changeMembers,
     * isValidMember and isValidInstalledMember each use their own.
     */
    IntWrapper cmIntWrapper;
    IntWrapper vmIntWrapper;
    IntWrapper vm2IntWrapper;
    /**
     * Index of this member's channel in channels, or -1 if absent; nextChannel is the following
     * index, wrapping to 0.
     */
    int rank;
    int nextChannel;
    int consensusCondition;
    /**
     * Counts changes in this view where the initiator stopped being valid; consensus adds these
     * back to the member count.
     */
    int autoExclusions;
    ThreadGroup threadGroup;

    /***************************************************************************
	 * Constructors
	 **************************************************************************/
    public CommunicationChannelsManager(SenseiGMSMember ours,
			InternalView gmsViewInformation) {
	rank = -1;
	nextChannel = -1;
	consensusCondition = 0;
	cmIntWrapper = new IntWrapper();
	vmIntWrapper = new IntWrapper();
	vm2IntWrapper = new IntWrapper();
	// Each manager gets a distinct group name from the static counter, e.g. CommunicationCenter.1
	// for the first, and the group is passed to every CommunicationChannel it creates.
	threadGroup = new ThreadGroup(newName());
	// Must be resolved before the channels are built, because createInitialCommunicationChannels
	// computes rank from it.
	thisMember = obtainMyIdentity(ours, gmsViewInformation);
	channels = new Vector();
	addedMembers = new HashSet();
	faultyMembers = new HashSet();
	validMembers = new HashSet();
	excludedMembers = new ArrayList();
	validManager = true;
	newFaultyMembers = false;
	activeCommunications = true;
	autoExclusions = 0;
	createInitialCommunicationChannels(gmsViewInformation);
    }

    /***************************************************************************
	 * Public instance methods
	 **************************************************************************/
    public void stopCommunications() {
	activeCommunications = false;
    }

    public void consolidateView() {
	if (isValidObject()) {
	    addedMembers.clear();
	    faultyMembers.clear();
	    excludedMembers.clear();
	    // Threshold that consensus must exceed: with 5 channels and no weak consensus it is
	    // (5-0)/2 = 2, so 3 counted members are needed; with weak consensus and 4 channels it is
	    // (4-1)/2 = 1, so 2 suffice.
	    consensusCondition = (channels.size() - weakConsensus) / 2;
	    autoExclusions = 0;
	}
    }

    public boolean faultyMembersToCommunicate() {
	return isValidObject() && newFaultyMembers;
    }

    public boolean consensus() {
	// Members added in this view are subtracted and self-excluded initiators added back; e.g. 4
	// channels, 1 new member, no auto-exclusions and threshold 1 give 4-1 = 3 > 1.
	return isValidObject() &&
		   (channels.size() + autoExclusions - addedMembers.size() > consensusCondition);
    }

    public InternalView getView(InternalView gmsViewInformation,
				boolean includeNewMembers) {
	// When the manager is invalid the view is returned unchanged.
	if (isValidObject()) {
	    int size = 0;
	    CommunicationChannel cc = null;
	    gmsViewInformation.members = new SenseiGMSMember[channels.size()];
	    gmsViewInformation.memberIds = new int[channels.size()];
	    // Arrays follow channel order, so index i holds the member at rank i.
	    for (size = channels.size(); size-- > 0; ) {
		cc = (CommunicationChannel) channels.get(size);
		gmsViewInformation.members[size] = cc.getLink();
		gmsViewInformation.memberIds[size] = cc.getLinkId();
	    }
	    // Building a view counts as reporting any pending failures.
	    newFaultyMembers = false;
	    if (includeNewMembers) {
		size = addedMembers.size();
		gmsViewInformation.newMembers = new int[size];
		IntWrapper addedMember = null;
		for (Iterator iterator = addedMembers.iterator();
			 iterator.hasNext(); ) {
		    addedMember = (IntWrapper) iterator.next();
		    // Filled from the end, so new ids appear in reverse of the set's iteration order.
		    gmsViewInformation.newMembers[--size] = addedMember.i;
		}
	    } else {
		gmsViewInformation.newMembers = new int[0];
	    }
	}
	return gmsViewInformation;
    }

    /**
     * Builds the current view with new members, then strips this member from the member list, and
     * from the new-member list too when it joined in this view. Returns true only when the view
     * held more than one member; otherwise the full view is left as getView produced it.
     */
    public boolean getAutoExclusionView(InternalView gmsViewInformation) {
	int size;
	int size2;
	boolean isAutoexcluded = false;
	SenseiGMSMember[] newMembers = null;
	int[] memberIds = null;
	if (isValidObject()) {
	    gmsViewInformation = getView(gmsViewInformation, true);
	    size = gmsViewInformation.memberIds.length;
	    if (size > 1) {
		isAutoexcluded = true;
		newMembers = new SenseiGMSMember[size - 1];
		memberIds = new int[size - 1];
		for (int i = size - 1; i >= 0; i--) {
		    if (gmsViewInformation.memberIds[i] != thisMember) {
			// Each kept entry decrements size first, so entries are written from the last slot
			// backward in their original order; e.g. ids [3,7,9] with this member 7: 9 goes to
			// slot 1, 7 is skipped, 3 goes to slot 0, giving [3,9].
			memberIds[--size - 1] =
					gmsViewInformation.memberIds[i];
			newMembers[size - 1] = gmsViewInformation.members[i];
		    }
		}
		gmsViewInformation.memberIds = memberIds;
		gmsViewInformation.members = newMembers;
		// A member still counted as added is also removed from newMembers, with the same backward
		// fill.
		if (!isValidInstalledMember(thisMember)) {
		    size2 =
			gmsViewInformation.newMembers.length;
		    memberIds = new int[size2 - 1];
		    for (int i = size2 - 1; i >= 0; i--) {
			if (gmsViewInformation.newMembers[i] != thisMember) {
			    memberIds[--size2 - 1] =
					gmsViewInformation.newMembers[i];

			}
		    }
		    gmsViewInformation.newMembers = memberIds;
		}
	    }
	}
	return isAutoexcluded;
    }

    /**
     * Fills from the end, so the array lists excluded ids in reverse removal order; it is empty
     * when the manager is invalid.
     */
    public int[] getExcludedMembers() {
	int size;
	int[] excluded;
	if (isValidObject()) {
	    size = excludedMembers.size();
	    excluded = new int[size];
	    IntWrapper excludedMember = null;
	    for (Iterator iterator = excludedMembers.iterator();
		     iterator.hasNext(); ) {
		excludedMember = (IntWrapper) iterator.next();
		excluded[--size] = excludedMember.i;
	    }
	} else {
	    excluded = new int[0];
	}
	return excluded;
    }

    /**
     * Synchronized, so two changeMembers calls never edit the channel list at once. Returns true
     * when the initiator was valid before the merge and is not after it, which also counts one
     * auto-exclusion.
     */
    public synchronized boolean changeMembers(int initiator,
				  InternalView gmsViewInformation,
				  boolean wasClientExclusion) {
	boolean isAutoExclusion = false;
	SenseiGMSMember[] newMembers;
	int[] memberIds;
	int actChannel = 0;
	int position;
	boolean oldIsValidMember = false;
	if (isValidObject()) {
	    newMembers = gmsViewInformation.members;
	    memberIds = gmsViewInformation.memberIds;
	    position = actChannel;
	    oldIsValidMember = isValidMember(initiator);
	    // position is where the next surviving member should stand. Unknown ids are
	    // inserted there, and channels found further on cause the ones between to be removed.
	    for (actChannel = 0; actChannel < memberIds.length; actChannel++) {
		cmIntWrapper.i = memberIds[actChannel];
		// Ids removed earlier in this view are ignored even if the list still names them. Example:
		// channels [A,B,C,D] and list [A,C,E] remove B, insert E after C, and the final
		// removeChannels drops D, leaving [A,C,E].
		if (!faultyMembers.contains(cmIntWrapper)) {
		    int memberId = memberIds[actChannel];
		    int channelNumber = getRank(memberId);
		    if (channelNumber == -1) {
			addNewChannel(newMembers[actChannel],
					  memberId,
					  position);
		    } else if (position != channelNumber) {
			// Channels between position and the found index are absent from the incoming list;
			// removing them brings the found channel to position.
			removeChannels(position,
					   channelNumber);
		    }
		    position++;
		}
	    }
	    // Every channel past the last matched position is absent from the incoming list.
	    removeChannels(position,
			       channels.size());
	    if (!isValidMember(initiator) && oldIsValidMember) {
		autoExclusions++;
		isAutoExclusion = true;
	    }
	}
	return isAutoExclusion;
    }

    public int getMyId() {
	return thisMember;
    }

    public boolean isPrevMemberInView(int initiator) {
	// Ring predecessor: at rank 0 it is the last channel. If this member has no channel, rank -1
	// targets -2, which getRank never returns, so the answer is false.
	return getRank(initiator) ==
		   (rank == 0 ? channels.size() - 1 : rank - 1);
    }

    public boolean isValidMember(SenseiGMSMember linkRef) {
	if (validManager) {
	    CommunicationChannel cc = null;
	    for (Iterator i = channels.iterator(); i.hasNext(); ) {
		cc = (CommunicationChannel) (i.next());
		// Matches by ObjectsHandling.areEquivalent rather than by id; a match still yields false
		// once communications are stopped.
		if (ObjectsHandling.areEquivalent(linkRef, cc.getLink())) {
		    return activeCommunications;
		}
	    }
	}
	return false;
    }

    public boolean isValidMember(int memberId) {
	vmIntWrapper.i = memberId;
	// Unlike the reference overload, this does not check validManager.
	return activeCommunications && validMembers.contains(vmIntWrapper);
    }

    public boolean isValidInstalledMember(int memberId) {
	vm2IntWrapper.i = memberId;
	// True only for members installed before this view, that is valid and not added since the last
	// consolidateView.
	return activeCommunications && validMembers.contains(vm2IntWrapper) &&
		   !addedMembers.contains(vm2IntWrapper);
    }

    /***************************************************************************
	 * Package instance methods
	 **************************************************************************/
    boolean makeRequestToEveryChannel(ChannelRequester broadcaster) {
	// Starts false if the manager is already invalid; any failed channel also makes it false.
	boolean broadcastCompleted = isValidObject();
	// The first pass calls invoke on every channel, the second calls waitChannel on each one still
	// present, so a channel dropped in the first pass is not waited on.
	for (int actChannel = 0, iteration = 1; iteration <= 2; iteration++) {
	    boolean sendResult = false;
	    // a failed channel is removed, so the index only advances on success
	    for (actChannel = 0;
		     isValidObject() && actChannel < channels.size(); ) {
		try {
		    CommunicationChannel cc = (CommunicationChannel) channels.get(
						      actChannel);
		    if (iteration == 1) {
			sendResult = cc.invoke(broadcaster);
		    } else {
			sendResult = cc.waitChannel();
		    }
		} catch (Exception e) {
		    sendResult = false;
		} finally {
		    if (sendResult) {
			actChannel++;
		    } else {
			broadcastCompleted = false;
			// Failure of this member's own channel invalidates the whole manager, which ends the
			// inner loop in both passes; any other failure drops that member and recomputes rank.
			if (actChannel == rank) {
			    invalidateObject();
			} else {
			    faultyMember(actChannel);
			}
		    }
		}
	    }
	}
	return broadcastCompleted;
    }

    public void freeResources() {
	// Guarded by channels != null, so a second call does nothing; clearing validManager first
	// makes isValidObject report false from then on.
	if (channels != null) {
	    validManager = false;
	    freeChannels();
	    threadGroup = null;
	    channels = null;
	    addedMembers.clear();
	    faultyMembers.clear();
	    excludedMembers.clear();
	    validMembers.clear();
	    addedMembers = null;
	    faultyMembers = null;
	    excludedMembers = null;
	    validMembers = null;
	    vmIntWrapper = null;
	    vm2IntWrapper = null;
	    cmIntWrapper = null;
	}
    }

    void freeChannels() {
	for (Iterator iterator = channels.iterator(); iterator.hasNext(); ) {
	    ((CommunicationChannel) iterator.next()).freeResources();
	}
	channels.clear();
    }

    void createInitialCommunicationChannels(InternalView gmsViewInformation) {
	// Channel i is built from members[i] and memberIds[i], so both arrays must have the same
	// length and order.
	for (int i = 0; i < gmsViewInformation.members.length; i++) {
	    channels.add(new CommunicationChannel(gmsViewInformation.members[i],
						      gmsViewInformation.
		    memberIds[i],
						      threadGroup));
	    validMembers.add(new IntWrapper(gmsViewInformation.memberIds[i]));
	}
	// Ids already new in the initial view count as added, so consensus leaves them out until
	// consolidateView.
	for (int i = 0; i < gmsViewInformation.newMembers.length; i++) {
	    addedMembers.add(new IntWrapper(gmsViewInformation.newMembers[i]));
	}
	setVariablesForView();
    }

    /**
     * Must run after every change to channels, because rank is a list index that shifts on each
     * insert or removal.
     */
    void setVariablesForView() {
	rank = getRank(thisMember);
	nextChannel = findNextChannel(rank);
    }

    /**
     * Linear search by id; -1 when no channel has that id.
     */
    int getRank(int memberId) {
	int size = channels.size();
	CommunicationChannel cc = null;
	for (int i = 0; i < size; i++) {
	    cc = ((CommunicationChannel) channels.get(i));
	    if (cc.getLinkId() == memberId) {
		return i;
	    }
	}
	return -1;
    }

    int findNextChannel(int myRank) {
	// E.g. with 3 channels rank 2 wraps to 0, and rank -1 gives 0.
	return myRank + 1 >= channels.size() ? 0 : myRank + 1;
    }

    void addNewChannel(SenseiGMSMember link, int linkId,
			   int position) {
	channels.add(position,
			 new CommunicationChannel(link, linkId, threadGroup));
	// The id becomes valid at once but also stays in addedMembers, so consensus ignores it until
	// consolidateView.
	IntWrapper channelIntWrapper = new IntWrapper(linkId);
	validMembers.add(channelIntWrapper);
	addedMembers.add(channelIntWrapper);
	setVariablesForView();
    }

    void removeChannels(int from, int to) {
	// Removes indices to-1 down to from, highest first, so lower indices are not shifted before
	// their turn; e.g. (1,3) removes 2 then 1, and from >= to removes nothing.
	while (from <= --to) {
	    removeChannel(to);
	}
    }

    void removeChannel(int position) {
	CommunicationChannel cc =
		(CommunicationChannel) channels.remove(position);
	IntWrapper channelIntWrapper = new IntWrapper(cc.getLinkId());
	// A member added in this view only has its join cancelled; only previously installed members
	// are recorded as excluded.
	if (!addedMembers.remove(channelIntWrapper)) {
	    excludedMembers.add(channelIntWrapper);
	}
	validMembers.remove(channelIntWrapper);
	// Marked faulty so changeMembers will not re-add it before consolidateView.
	faultyMembers.add(channelIntWrapper);
	cc.freeResources();
	setVariablesForView();
    }

    void faultyMember(int actChannel) {
	removeChannel(actChannel);
	// Read by faultyMembersToCommunicate and cleared by getView.
	newFaultyMembers = true;
    }

    /***************************************************************************
	 * Public instance methods
	 **************************************************************************/
    public boolean isValidObject() {
	return validManager && activeCommunications;
    }

    /***************************************************************************
	 * Package instance methods
	 **************************************************************************/
    void invalidateObject() {
	validManager = false;
    }

    /**
     * Searches the view from the end for an equivalent reference; if none matches it reports an
     * error and falls back to id 0.
     */
    int obtainMyIdentity(SenseiGMSMember ourRef, InternalView view) {
	int index = view.members.length;
	while (--index >= 0) {
	    if (ObjectsHandling.areEquivalent(ourRef, view.members[index])) {
		return view.memberIds[index];
	    }
	}
	sensei.util.Error.error("GMS", "CommunicationChannelsManager:obtainMyIdentity:not found");
	return 0;
    }

    /***************************************************************************
	 * Private static methods
	 **************************************************************************/
    private static String newName() {
	// Pre-increment makes the first name end in 1.
	return "CommunicationCenter." + ++centerNumber;
    }

    /***************************************************************************
	 * Static fields
	 **************************************************************************/
    static int centerNumber = 0;
    /**
     * 1 when Consts.WEAK_CONSENSUS is set, lowering the threshold computed in consolidateView by
     * one member before halving.
     */
    static int weakConsensus = Consts.WEAK_CONSENSUS ? 1 : 0;
}
