/*
 * Connects a domain group's membership to its subgroups. Group callbacks are put on the
 * EventsQueue, which asks changingViewEvent and newViewEvent what to do with held messages and
 * then calls the process*Event methods on its own thread. After each view, the member picked by
 * coordinator() sends a MessageP to every member not known to have state. The joiner answers with
 * a MessageC holding its subgroup phases and takes MessageS rounds until no phase is left, then
 * casts a MessageE. stateMembers, pending, coords and blocked are shared by these steps and decide
 * when the queue is unblocked. Outside the expulsion path, a SubgroupException makes this member
 * leave with a reason.
 */
package sensei.domains;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sensei.middleware.domains.BehaviourOnViewChanges;
import sensei.middleware.domains.CoordinatorElector;
import sensei.middleware.domains.CoordinatorInformation;
import sensei.middleware.domains.DomainExpulsionReason;
import sensei.middleware.domains.DomainGroupHandler;
import sensei.middleware.domains.DomainGroupUser;
import sensei.middleware.domains.DomainMessage;
import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.DynamicSubgroupsUser;
import sensei.middleware.domains.EndOfTransactionMessage;
import sensei.middleware.domains.MemberProperties;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.MessageC;
import sensei.middleware.domains.MessageCreateSubgroup;
import sensei.middleware.domains.MessageE;
import sensei.middleware.domains.MessageMemberProperties;
import sensei.middleware.domains.MessageP;
import sensei.middleware.domains.MessageRemoveSubgroup;
import sensei.middleware.domains.MessageS;
import sensei.middleware.domains.PropertiesListener;
import sensei.middleware.domains.Property;
import sensei.middleware.domains.ReplicaInformation;
import sensei.middleware.domains.State;
import sensei.middleware.domains.SubgroupCoordination;
import sensei.middleware.domains.SubgroupState;
import sensei.middleware.domains.SubgroupsHandlerException;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.GroupMemberImpl;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;
import sensei.util.IntWrapper;

/**
 * The domain handler: the GroupMember that group membership serves, and the DomainGroupHandler the
 * application uses. Every group callback but the acceptance goes through the EventsQueue, which
 * holds group messages after each view until this member may deliver them: a joiner once it has
 * its state, the coordinator of a transfer once it has sent the states, any other member at once.
 */
public class DomainGroupHandlerImpl extends GroupMemberImpl implements DomainGroupHandler, EventsQueueUser {
	/**
	 * Starts as the constructor's value and is replaced by the group's one in processMessageP. It
	 * decides whether a joiner keeps or discards held messages, and whether an interrupted
	 * transfer keeps its phases.
	 */
	BehaviourOnViewChanges behaviour;
	SubgroupsManager subgroups = new SubgroupsManager();
	DomainsUser user = new DomainsUser();
	PropertyManager properties = new PropertyManager();
	/**
	 * Built in the constructor with this handler as its user, so every queued event comes back to
	 * the process*Event methods.
	 */
	EventsQueue queue;
	GroupHandler group;
	DomainsFactory factory;
	DynamicSubgroupsHandler dynamic;
	/**
	 * The last view processed; MessageP, MessageC and MessageS of any other view id are ignored.
	 */
	View view;
	int myId;
	/**
	 * True from stateReached until expulsion; it decides whether this member acts as a giver or a
	 * receiver of state.
	 */
	boolean withState;
	/** The queue holds group messages: true from each view until unblock. */
	boolean blocked = true;
	/** Members the whole group knows to have state (MessageE, MessageP). */
	Set stateMembers = new HashSet();
	/** Joiners of this view still waiting for the states of this member, their coordinator. */
	Set pending = new HashSet();
	/** The phases of this member's transfer while it gets its state. */
	CoordinationsMap coords;
	/**
	 * Non-null only between startTransaction and endTransaction, while it collects the casts to be
	 * sent together.
	 */
	List transaction;
	/**
	 * Set by expel or leaveGroup and reported on expulsion; when it is null the report is
	 * GroupExcluded.
	 */
	DomainExpulsionReason reason;

	/**
	 * behaviour is used while this member creates the group; a joiner takes the group's one.
	 */
	public DomainGroupHandlerImpl(BehaviourOnViewChanges behaviour) throws Exception {
		this.behaviour = behaviour;
		queue = new EventsQueue(this);
	}

	/**
	 * Called directly, not through the queue. The factory must exist before the dynamic handler
	 * and the property messenger that use it.
	 */
	public void memberAccepted(int memberId, GroupHandler handler, View v) {
		group = handler;
		myId = memberId;
		view = v;
		properties.setMemberId(memberId);
		factory = new DomainsFactory(handler, behaviour, user.supportsCoordinatorElection(), true,
				user.supportsDynamicBehaviour());
		dynamic = new DynamicSubgroupsHandler(memberId, user, subgroups, factory);
		properties.setMessenger(factory);
		try {
			// A subgroup failure here starts the leave on another thread, so domainAccepted below
			// still runs.
			subgroups.memberAccepted(memberId, this, v);
		}
		catch (SubgroupException e) {
			offending(e);
		}
		user.domainAccepted(v.viewId);
	}

	/**
	 * The queue is told first, so it marks the change before the subgroups see it.
	 */
	public void changingView() {
		queue.changingView();
		try {
			subgroups.changingView();
		}
		catch (SubgroupException e) {
			offending(e);
		}
	}

	/**
	 * Views, messages and exclusion only go into the queue; the work happens in the matching
	 * process*Event method.
	 */
	public void installView(View v) {
		queue.newView(v);
	}

	public void processCastMessage(int sender, Message m) {
		queue.newCastMessage(sender, m);
	}

	public void processPTPMessage(int sender, Message m) {
		queue.newPTPMessage(sender, m);
	}

	public void excludedFromGroup() {
		queue.expulsed();
	}

	/**
	 * Members with state deliver what they hold; a joiner drops it or keeps it, as the group's
	 * behaviour says.
	 */
	public int changingViewEvent() {
		// A member with state that is still blocked answers 3, delivering everything held;
		// otherwise it answers 4, delivering only what came since the last view. In both cases the
		// member stops being blocked.
		if (withState) {
			int answer = blocked ? 3 : 4;
			blocked = false;
			return answer;
		}
		// A joiner keeps its held messages (1) under KeepHeldMessages and discards them (2)
		// otherwise.
		return (behaviour == BehaviourOnViewChanges.KeepHeldMessages) ? 1 : 2;
	}

	public int newViewEvent(View v) {
		// withState is false on the second branch, so changingViewEvent only picks 1 or 2 and
		// changes nothing. Setting blocked afterwards holds the new view's messages until unblock.
		int answer = withState ? 4 : changingViewEvent();
		blocked = true;
		return answer;
	}

	public void processViewEvent(View v) {
		view = v;
		// Expelled members leave stateMembers, so coordinator() and replicas() no longer count
		// them.
		for (int i = 0; i < v.expulsedMembers.length; i++) {
			stateMembers.remove(Integer.valueOf(v.expulsedMembers[i]));
		}
		try {
			subgroups.installView(v);
			if (withState) {
				pending.clear();
				// Only the coordinator sends state. For example, with view members {0,2,5},
				// stateMembers {0,2} and coordinator 0, pending becomes {5} and one MessageP goes
				// to 5.
				if (coordinator() == myId) {
					for (int i = 0; i < v.members.length; i++) {
						Integer m = Integer.valueOf(v.members[i]);
						if (v.members[i] != myId && !stateMembers.contains(m)) {
							pending.add(m);
							factory.sendMessageP(v.members[i], v.viewId, dynamic.getNextDynamicSubgroupId(),
									replicas(), properties.getGroupProperties(), subgroups.getSubgroupProperties());
						}
					}
				}
			}
			else if (v.members.length == 1) {
				subgroups.assumeState();
				properties.setGroupProperties();
				stateMembers.add(Integer.valueOf(myId));
				stateReached(false);
			}
			else if (coords != null) {
				// Keeping the phases lets the next MessageP resume the transfer through
				// checkDynamicCoordinations and syncTransfer. Dropping them makes processMessageP
				// start again from initCoordinations.
				if (behaviour == BehaviourOnViewChanges.KeepHeldMessages) {
					subgroups.interruptTransfer(coords);
				}
				else {
					coords = null;
				}
			}
		}
		catch (SubgroupException e) {
			offending(e);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
	}

	/**
	 * Called once the queue is idle after a view: a member with no transfer to give delivers.
	 */
	public void processAlarmEvent() {
		// A coordinator with joiners still to serve stays blocked; processMessageC unblocks it
		// after the last one.
		if (withState && pending.isEmpty()) {
			unblock();
		}
	}

	public void processExpulsionEvent() {
		// Cleared first, so the message handlers that check withState treat this member as having
		// no state.
		withState = false;
		try {
			subgroups.memberExpulsed();
		}
		catch (SubgroupException e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
		user.domainExpulsed((reason == null) ? DomainExpulsionReason.GroupExcluded : reason);
		properties.resetGroupProperties();
		// With dynamic null, dynamic() throws MemberExcluded from now on, since group is already
		// set.
		if (dynamic != null) {
			dynamic.freeResources();
			dynamic = null;
		}
		subgroups.freeResources();
		queue.freeResources();
	}

	/**
	 * Protocol messages are handled here. A DomainMessage goes to the subgroup it names, and
	 * anything else goes to subgroups.sendMessage with only the sender.
	 */
	public void processPTPMessageEvent(int sender, Message m) {
		try {
			if (m instanceof MessageP) {
				processMessageP(sender, (MessageP) m);
			}
			else if (m instanceof MessageC) {
				processMessageC(sender, (MessageC) m);
			}
			else if (m instanceof MessageS) {
				processMessageS((MessageS) m);
			}
			else if (m instanceof DomainMessage) {
				subgroups.sendMessage(((DomainMessage) m).subgroup, sender, m);
			}
			else {
				subgroups.sendMessage(sender, m);
			}
		}
		catch (SubgroupException e) {
			offending(e);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
	}

	public void processCastMessageEvent(int sender, Message m) {
		try {
			// A MessageE marks its member as holding state for later coordinator choices and
			// records its properties.
			if (m instanceof MessageE) {
				MessageE e = (MessageE) m;
				stateMembers.add(Integer.valueOf(e.member));
				properties.setProperties(e.member, e.props, true);
				user.propertiesUpdated(e.member);
			}
			else if (m instanceof MessageMemberProperties) {
				properties.setProperties(sender, ((MessageMemberProperties) m).props, false);
				user.propertiesUpdated(sender);
			}
			else if (m instanceof MessageCreateSubgroup) {
				dynamic.processMessageCreateSubgroup(sender, (MessageCreateSubgroup) m);
			}
			else if (m instanceof MessageRemoveSubgroup) {
				dynamic.processMessageRemoveSubgroup(sender, (MessageRemoveSubgroup) m);
			}
			else if (m instanceof EndOfTransactionMessage) {
				// Held like any cast, it comes at its place: on the queue's thread other events may
				// follow, so the actions go at once.
				Message[] actions = ((EndOfTransactionMessage) m).actions;
				for (int i = 0; i < actions.length; i++) {
					if (Thread.currentThread() == queue) {
						processCastMessageEvent(sender, actions[i]);
					}
					else {
						queue.newTransactionMessage(sender, actions[i]);
					}
				}
			}
			else if (m instanceof DomainMessage) {
				// Casts are routed the same way as point-to-point messages: by the subgroup named
				// in a DomainMessage, otherwise by sender only.
				subgroups.castMessage(((DomainMessage) m).subgroup, sender, m);
			}
			else {
				subgroups.castMessage(sender, m);
			}
		}
		catch (SubgroupException e) {
			offending(e);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
		}
	}

	/**
	 * The joiner checks its subgroups against the group's and answers with its phases.
	 */
	void processMessageP(int sender, MessageP p) throws Exception {
		if (p.viewId != view.viewId) {
			return;
		}
		if (withState) {
			// Its MessageE is not delivered yet: the coordinator still waits for an answer.
			factory.sendMessageC(sender, p.viewId, new SubgroupCoordination[0], false, null);
			return;
		}
		// A joiner whose static subgroups differ from the group's gives no answer and leaves with
		// that reason.
		if (!subgroups.checkStaticSubgroups(p.subgroupsInformation)) {
			expel(DomainExpulsionReason.WrongStaticSubgroups);
			return;
		}
		if (user.supportsDynamicBehaviour()
				&& !dynamic.createDynamicSubgroups(p.nextDynamicSubgroupId, p.subgroupsInformation)) {
			expel(DomainExpulsionReason.WrongDynamicSubgroups);
			return;
		}
		behaviour = p.behaviour;
		factory.messageP.behaviour = p.behaviour;
		// The group's replicas become known members with state, so this joiner computes the same
		// coordinator later.
		for (int i = 0; i < p.replicasInfo.length; i++) {
			stateMembers.add(Integer.valueOf(p.replicasInfo[i].member));
		}
		properties.setGroupProperties(p.props);
		if (coords == null) {
			coords = subgroups.initCoordinations();
		}
		else {
			coords = subgroups.checkDynamicCoordinations(coords);
			subgroups.syncTransfer(sender, coords);
		}
		// One entry per subgroup coordination; on a fresh start these are the phases from
		// initCoordinations.
		SubgroupCoordination[] phases = (SubgroupCoordination[]) coords.coordinationsMap.values()
				.toArray(new SubgroupCoordination[0]);
		factory.sendMessageC(sender, p.viewId, phases, true, properties.getOwnProperties(true).properties);
	}

	/**
	 * The coordinator runs the transfer to the joiner, from its start or from the phases it had.
	 */
	void processMessageC(int sender, MessageC c) throws Exception {
		// A MessageC that is stale, or that arrives after this member lost its state, is ignored.
		if (c.viewId != view.viewId || !withState) {
			return;
		}
		if (c.containOwnProperties) {
			properties.setProperties(sender, c.props, true);
		}
		Map joiner = new HashMap();
		boolean started = false;
		// started becomes true if any subgroup already has a phase. For example, coordinations
		// [{1,null},{2,p}] give true, and the transfer continues instead of starting over.
		for (int i = 0; i < c.coordinations.length; i++) {
			joiner.put(new IntWrapper(c.coordinations[i].subgroup), c.coordinations[i]);
			started |= c.coordinations[i].phase != null;
		}
		CoordinationsMap transfer = subgroups.initCoordinations();
		if (started) {
			subgroups.continueTransfer(sender, transfer, joiner);
		}
		else {
			subgroups.startTransfer(sender, transfer);
		}
		// The do-while sends at least one MessageS even if no subgroup has steps left. Rounds
		// repeat while transfer reports a valid coordination.
		do {
			List states = new ArrayList();
			for (Iterator i = subgroups.getState(transfer).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				IntWrapper id = (IntWrapper) entry.getKey();
				// Each state goes out with its subgroup's current phase, or null when the transfer
				// has none for that id.
				states.add(new SubgroupState(id.i, (State) entry.getValue(), transfer.getPhase(id)));
			}
			factory.sendMessageS(sender, c.viewId, (SubgroupState[]) states.toArray(new SubgroupState[0]));
		}
		while (transfer.anyValidCoordination);
		subgroups.stopTransfer(sender, transfer, false);
		// Once the last pending joiner is served, the coordinator delivers its held messages.
		pending.remove(Integer.valueOf(sender));
		if (pending.isEmpty()) {
			unblock();
		}
	}

	/**
	 * The joiner sets the states; once no phase is left, the group learns it has state.
	 */
	void processMessageS(MessageS s) throws Exception {
		// This guards against a stale view, a member that already has state, and a transfer that
		// was dropped at a view change.
		if (s.viewId != view.viewId || withState || coords == null) {
			return;
		}
		Map states = new HashMap();
		for (int i = 0; i < s.states.length; i++) {
			IntWrapper id = new IntWrapper(s.states[i].subgroup);
			// Phases are updated only for known coordinations, but every state received is passed
			// to sendState.
			SubgroupCoordination coord = (SubgroupCoordination) coords.coordinationsMap.get(id);
			if (coord != null) {
				coord.phase = s.states[i].phase;
			}
			states.put(id, s.states[i].state);
		}
		subgroups.sendState(states, coords);
		if (!coords.anyValidCoordination) {
			// The state holds every cast of the views before this one: only those held since follow it.
			queue.Q2.clear();
			// The MessageE tells the whole group that this member now has state and what its
			// properties are.
			factory.castMessageE(view.viewId, myId, properties.getOwnProperties(true).properties);
			stateReached(true);
		}
	}

	/**
	 * transferred is false when the state was assumed alone, and true after a transfer.
	 */
	void stateReached(boolean transferred) {
		withState = true;
		coords = null;
		unblock();
		user.stateObtained(transferred);
	}

	void unblock() {
		// The queue is released once per blocked period; later calls do nothing until the next
		// view blocks it again.
		if (blocked) {
			blocked = false;
			queue.unblock(true, true);
		}
	}

	/**
	 * The elector's choice among the members with state, else the oldest of them; -1 if none.
	 */
	int coordinator() {
		// Candidates keep the order of view.members. For example, with members [3,1,7] and
		// stateMembers {1,7}, and no elector, the result is 1.
		List candidates = new ArrayList();
		for (int i = 0; i < view.members.length; i++) {
			if (stateMembers.contains(Integer.valueOf(view.members[i]))) {
				candidates.add(new CoordinatorInformation(view.members[i]));
			}
		}
		if (candidates.isEmpty()) {
			return -1;
		}
		if (user.supportsCoordinatorElection()) {
			return user.getCoordinator(0, (CoordinatorInformation[]) candidates.toArray(new CoordinatorInformation[0]));
		}
		return ((CoordinatorInformation) candidates.get(0)).member;
	}

	/**
	 * The entries follow the HashSet's iteration order, not the view's.
	 */
	ReplicaInformation[] replicas() {
		ReplicaInformation[] replicas = new ReplicaInformation[stateMembers.size()];
		int i = 0;
		for (Iterator it = stateMembers.iterator(); it.hasNext();) {
			replicas[i++] = new ReplicaInformation(((Integer) it.next()).intValue());
		}
		return replicas;
	}

	void offending(SubgroupException e) {
		// The cause is turned into text with String.valueOf, so a null cause is reported as
		// "null".
		user.offendingSubgroup(e.subgroup, String.valueOf(e.getCause()));
		expel(DomainExpulsionReason.SubgroupError);
	}

	/**
	 * Leaves on a thread of its own, since leaving waits for the group's own threads.
	 */
	void expel(DomainExpulsionReason why) {
		// The reason is set before the thread starts, so the expulsion report can carry it.
		reason = why;
		new Thread(() -> {
			try {
				group.leaveGroup();
			}
			catch (RemoteException e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}).start();
	}

	DynamicSubgroupsHandler dynamic() throws MemberStateException {
		// dynamic is null before acceptance (MemberWithoutState) and after expulsion
		// (MemberExcluded).
		if (dynamic == null) {
			throw new MemberStateException((group == null) ? MemberStateExceptionReason.MemberWithoutState
					: MemberStateExceptionReason.MemberExcluded);
		}
		return dynamic;
	}

	/**
	 * Within a transaction a cast waits for endTransaction, unless it is unTransactionable.
	 */
	public synchronized boolean castMessage(Message m) throws RemoteException {
		// The same list keeps the casts of nested startTransaction calls.
		if (transaction != null && !(m instanceof DomainMessage && ((DomainMessage) m).unTransactionable)) {
			transaction.add(m);
			return true;
		}
		// Before acceptance group is null, so the cast is refused with false.
		return group != null && group.castMessage(m);
	}

	public boolean sendMessage(int memberId, Message m) throws RemoteException {
		return group != null && group.sendMessage(memberId, m);
	}

	public boolean leaveGroup() throws RemoteException {
		// A reason already set by expel is kept.
		if (reason == null) {
			reason = DomainExpulsionReason.GroupLeft;
		}
		return group != null && group.leaveGroup();
	}

	public boolean isValidGroup() throws RemoteException {
		return group != null && group.isValidGroup();
	}

	public int getGroupMemberId() throws RemoteException {
		return (group == null) ? -1 : group.getGroupMemberId();
	}

	public void registerSubgroup(int subgroupId, GroupMember subgroup) throws SubgroupsHandlerException {
		try {
			// A failing registration does not throw to the caller; it reports the subgroup and
			// leaves the group.
			subgroups.registerSubgroup(subgroupId, STGroupMember.createSTGroupMember(subgroup), null);
		}
		catch (SubgroupException e) {
			offending(e);
		}
	}

	public void setDomainGroupUser(DomainGroupUser u) {
		user.setDomainGroupUser(u);
	}

	public void setDynamicSubgroupsUser(DynamicSubgroupsUser u) {
		user.setDynamicSubgroupsUser(u);
	}

	public void setCoordinatorElector(CoordinatorElector elector) {
		user.setCoordinatorElector(elector);
	}

	public void setPropertiesListener(PropertiesListener listener) {
		user.setPropertiesListener(listener);
	}

	public int createSubgroup(DynamicSubgroupInfo info, GroupMember subgroup)
			throws SubgroupsHandlerException, MemberStateException {
		return dynamic().createSubgroup(info, subgroup);
	}

	public void castSubgroupCreation(DynamicSubgroupInfo info) throws SubgroupsHandlerException, MemberStateException {
		dynamic().castSubgroupCreation(info);
	}

	public boolean removeSubgroup(int subgroupId, DynamicSubgroupInfo info)
			throws SubgroupsHandlerException, MemberStateException {
		return dynamic().removeSubgroup(subgroupId, info);
	}

	/**
	 * A transaction already open is kept, so its collected casts are not lost.
	 */
	public synchronized void startTransaction() {
		if (transaction == null) {
			transaction = new ArrayList();
		}
	}

	public synchronized boolean endTransaction() {
		if (transaction == null) {
			return false;
		}
		Message[] actions = (Message[]) transaction.toArray(new Message[0]);
		// The list is cleared before the cast, so casts made from here on go straight to the
		// group.
		transaction = null;
		try {
			return factory.castEndOfTransaction(actions);
		}
		catch (Exception e) {
			sensei.util.Error.unhandledException("DOMAINS", e);
			return false;
		}
	}

	/**
	 * These forward to the PropertyManager, which sends through the factory given to it in
	 * memberAccepted.
	 */
	public void setProperties(Property[] props) {
		properties.setProperties(props);
	}

	public void addProperties(Property[] props) {
		properties.addProperties(props);
	}

	public void removeProperties(Property[] props) {
		properties.removeProperties(props);
	}

	public Property[] getProperties() {
		return properties.getProperties();
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public Property[] getMemberProperties(int member) throws MemberStateException {
		return properties.getMemberProperties(member);
	}

	public String getMemberProperty(int member, String name) throws MemberStateException {
		return properties.getMemberProperty(member, name);
	}

	public MemberProperties[] getAllProperties() throws MemberStateException {
		return properties.getAllProperties();
	}

	public MemberProperties[] getPropertyForAllMembers(String name) throws MemberStateException {
		return properties.getPropertyForAllMembers(name);
	}
}
