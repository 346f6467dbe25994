package sensei.gms;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sensei.middleware.gms.AllowTokenRecoveryAnswer;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.InternalView;
import sensei.middleware.gms.InternalViewId;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.MessageId;
import sensei.middleware.gms.SenseiGMSMember;
import sensei.middleware.gms.SenseiGMSMemberImpl;
import sensei.middleware.gms.Token;
import sensei.middleware.gms.View;
import sensei.middleware.util.ObjectsHandling;
import sensei.util.Timer;
import sensei.util.TimerListener;

/**
 * The group membership protocol for one GroupMember. A token circulates the ring of the view
 * members; only its holder casts, sends point to point messages and changes the view. The token
 * is worked on this member's own thread, and the GroupMember is called back on another one, in
 * the order in which the events happened.
 */
public class ActiveGroupMember extends SenseiGMSMemberImpl implements TimerListener {

    /***************************************************************************
	 * Fields
	 **************************************************************************/
    GroupMember member;
    SenseiGMSMember self;
    CommunicationChannelsManager channels;
    JoiningMembersHandler joiningMembers;
    InternalView view;
    /**
     * The token while this member holds it, else null; lastToken is the last one seen.
     */
    Token token;
    Token lastToken;
    boolean joining;
    boolean leaving;
    /**
     * Own casts and point to point messages waiting for the token.
     */
    List castMessages;
    List ptpMessages;
    /**
     * Casts received and not yet confirmed, by MessageId, each with its sender.
     */
    TreeMap received;
    MessageId lastReceived;
    MessageId lastDelivered;
    /**
     * The member whose token recovery this one allowed last, and when.
     */
    int recoveringMember;
    long recoveryAllowedTime;
    long lastTokenTime;
    Timer timer;
    ExecutorService tokenThread;
    ExecutorService memberThread;

    /***************************************************************************
	 * Constructors
	 **************************************************************************/
    public ActiveGroupMember(GroupMember member) throws Exception {
	this.member = member;
	self = (SenseiGMSMember) RemoteObject.toStub(this);
	castMessages = new ArrayList();
	ptpMessages = new ArrayList();
	received = new TreeMap();
	joiningMembers = new JoiningMembersHandler();
	recoveringMember = -1;
	tokenThread = Executors.newSingleThreadExecutor(ActiveGroupMember::daemon);
	memberThread = Executors.newSingleThreadExecutor(ActiveGroupMember::daemon);
    }

    /***************************************************************************
	 * GroupHandler
	 **************************************************************************/
    public synchronized boolean castMessage(Message message) {
	boolean valid = isValidGroup() && !leaving;
	if (valid) {
	    castMessages.add(message);
	}
	return valid;
    }

    public synchronized boolean sendMessage(int memberId, Message message) {
	boolean valid = isValidGroup() && !leaving && channels.isValidMember(memberId);
	if (valid) {
	    ptpMessages.add(new Object[] {Integer.valueOf(memberId), message});
	}
	return valid;
    }

    /**
     * Leaves through the token: returns once this member is out of the group.
     */
    public synchronized boolean leaveGroup() {
	boolean valid = isValidGroup();
	leaving = valid;
	while (leaving) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		return false;
	    }
	}
	return valid;
    }

    public synchronized boolean isValidGroup() {
	return channels != null && channels.isValidObject();
    }

    public synchronized int getGroupMemberId() {
	return isValidGroup() ? channels.getMyId() : -1;
    }

    /***************************************************************************
	 * SenseiGMSMember
	 **************************************************************************/
    public boolean joinGroup(SenseiGMSMember groupMember) throws RemoteException {
	synchronized (this) {
	    if (channels != null || joining) {
		return false;
	    }
	    joining = true;
	}
	boolean joined = groupMember.addGroupMember(self);
	synchronized (this) {
	    joining = false;
	    return joined && isValidGroup();
	}
    }

    public synchronized boolean createGroup() {
	if (channels != null || joining) {
	    return false;
	}
	InternalView first = new InternalView();
	first.viewId = new InternalViewId(1);
	first.members = new SenseiGMSMember[] {self};
	first.memberIds = new int[] {0};
	first.newMembers = new int[] {0};
	enterGroup(first, new Token(first.viewId, new MessageId(0, 0), 1));
	token = lastToken;
	tokenThread.execute(this::processToken);
	return true;
    }

    /**
     * Blocks until a view takes the new member in.
     */
    public boolean addGroupMember(SenseiGMSMember newMember) {
	JoiningMembersHandler handler;
	synchronized (this) {
	    if (!isValidGroup() || leaving) {
		return false;
	    }
	    handler = joiningMembers;
	}
	return handler.addMember(newMember);
    }

    public synchronized boolean recoverToken(int memberId) {
	boolean valid = isValidGroup() && recoveringMember == memberId;
	if (valid) {
	    tokenSeen();
	}
	return valid;
    }

    /**
     * Allowed to one member at a time, the lowest id first, and only by members of its view that
     * have not seen the token lately.
     */
    public synchronized AllowTokenRecoveryAnswer allowTokenRecovery(int memberId,
								    InternalViewId viewId) {
	boolean valid = isValidGroup() && view.viewId.equals(viewId);
	boolean allowed = valid && token == null
	    && (memberId == channels.getMyId()
		|| System.currentTimeMillis() - lastTokenTime >= Consts.TOKEN_TIMEOUT / 2)
	    && (recoveringMember == -1 || memberId <= recoveringMember);
	if (allowed) {
	    recoveringMember = memberId;
	    recoveryAllowedTime = System.currentTimeMillis();
	}
	return new AllowTokenRecoveryAnswer(valid, allowed, lastReceived);
    }

    public synchronized boolean receivePTPMessages(int memberId, Message[] messages,
						   MessageId lastConfirmed) {
	boolean valid = isValidGroup();
	for (int i = 0; valid && i < messages.length; i++) {
	    Message message = messages[i];
	    deliver(() -> member.processPTPMessage(memberId, message));
	}
	return valid;
    }

    public synchronized boolean receiveMessages(int memberId, Message[] messages,
						MessageId messageId) {
	boolean valid = isValidGroup();
	if (valid) {
	    tokenSeen();
	    if (messageId.compareTo(lastReceived) > 0) {
		received.put(messageId, new Object[] {Integer.valueOf(memberId), messages});
		lastReceived = messageId;
	    }
	}
	return valid;
    }

    /**
     * Delivers, in id order, every received cast up to the given one.
     */
    public synchronized boolean confirmMessages(int memberId, MessageId until) {
	boolean valid = isValidGroup();
	if (valid) {
	    tokenSeen();
	    Map confirmed = received.headMap(until, true);
	    for (Iterator i = confirmed.entrySet().iterator(); i.hasNext(); ) {
		Map.Entry entry = (Map.Entry) i.next();
		Object[] cast = (Object[]) entry.getValue();
		int sender = ((Integer) cast[0]).intValue();
		Message[] messages = (Message[]) cast[1];
		for (int m = 0; m < messages.length; m++) {
		    Message message = messages[m];
		    deliver(() -> member.processCastMessage(sender, message));
		}
		lastDelivered = (MessageId) entry.getKey();
	    }
	    confirmed.clear();
	}
	return valid;
    }

    /**
     * A joiner enters the group with its first view; a member not in the view is out of it;
     * the others install it if their side keeps the consensus.
     */
    public synchronized boolean receiveView(int memberId, InternalView internalView,
					    Token indirectToken) {
	boolean listed = false;
	for (int i = 0; i < internalView.members.length; i++) {
	    listed |= ObjectsHandling.areEquivalent(self, internalView.members[i]);
	}
	if (channels == null) {
	    if (joining && listed) {
		enterGroup(internalView, indirectToken);
	    }
	    return joining && listed;
	}
	if (!listed) {
	    // the holder that leaves ends on its own thread
	    if (memberId != channels.getMyId()) {
		excluded();
	    }
	    return true;
	}
	if (internalView.viewId.id > view.viewId.id) {
	    deliver(() -> member.changingView());
	    channels.changeMembers(memberId, internalView, false);
	    int[] expulsed = channels.getExcludedMembers();
	    view = internalView;
	    lastToken = indirectToken;
	    received.clear();
	    if (channels.consensus()) {
		channels.consolidateView();
		View installed = new View(view.viewId.id, view.memberIds, view.newMembers,
					  expulsed);
		deliver(() -> member.installView(installed));
	    }
	}
	tokenSeen();
	return true;
    }

    public synchronized boolean receiveToken(int memberId, Token token) {
	boolean valid = isValidGroup() && view.viewId.equals(token.viewId);
	if (valid) {
	    this.token = token;
	    lastToken = token;
	    tokenSeen();
	    tokenThread.execute(this::processToken);
	}
	return valid;
    }

    /***************************************************************************
	 * TimerListener
	 **************************************************************************/
    public boolean timerExpired() {
	tokenThread.execute(this::tokenLost);
	return true;
    }

    /***************************************************************************
	 * Package instance methods: the token, on the token thread
	 **************************************************************************/
    void processToken() {
	boolean idle;
	synchronized (this) {
	    idle = castMessages.isEmpty() && ptpMessages.isEmpty();
	}
	if (changeView() && castMessages() && sendMessages()) {
	    if (idle) {
		try {
		    Thread.sleep(Consts.TOKEN_PACE);
		} catch (InterruptedException e) {
		    return;
		}
	    }
	    passToken();
	}
    }

    /**
     * Installs new views while members join, fail or this one leaves; false when this member is
     * no longer in the group.
     */
    boolean changeView() {
	while (true) {
	    InternalView next;
	    SenseiGMSMember[] joiners;
	    synchronized (this) {
		if (!isValidGroup()) {
		    excluded();
		}
		if (!isValidGroup() || token == null) {
		    return false;
		}
		joiners = joiningMembers.getMembers();
		// a member that leaves first casts and sends what it has accepted
		boolean stays = !(leaving && castMessages.isEmpty() && ptpMessages.isEmpty())
		    && channels.consensus();
		if (stays && joiners == null && !channels.faultyMembersToCommunicate()) {
		    return true;
		}
		next = stays ? nextView(joiners) : null;
	    }
	    if (next == null) {
		excludeItself();
		return false;
	    }
	    SendViewChannelRequester requester = new SendViewChannelRequester(channels.getMyId());
	    requester.setInfoToSend(next, token);
	    channels.makeRequestToEveryChannel(requester);
	    if (joiners != null) {
		joiningMembers.removeMembers(joiners);
	    }
	}
    }

    /**
     * The view after this one: its members, less the faulty ones, then the joiners with new ids.
     */
    InternalView nextView(SenseiGMSMember[] joiners) {
	InternalView next = channels.getView(new InternalView(), false);
	if (joiners != null) {
	    int size = next.members.length;
	    SenseiGMSMember[] members = new SenseiGMSMember[size + joiners.length];
	    int[] memberIds = new int[size + joiners.length];
	    System.arraycopy(next.members, 0, members, 0, size);
	    System.arraycopy(next.memberIds, 0, memberIds, 0, size);
	    for (int i = 0; i < joiners.length; i++) {
		members[size + i] = joiners[i];
		memberIds[size + i] = token.nextMemberId++;
	    }
	    next.members = members;
	    next.memberIds = memberIds;
	    channels.changeMembers(channels.getMyId(), next, false);
	}
	channels.getView(next, true);
	next.viewId = new InternalViewId(view.viewId.id + 1);
	token.viewId = next.viewId;
	return next;
    }

    /**
     * Casts the pending messages to every member, then confirms them.
     */
    boolean castMessages() {
	Message[] messages;
	MessageId messageId;
	synchronized (this) {
	    if (castMessages.isEmpty()) {
		return true;
	    }
	    messages = (Message[]) castMessages.toArray(new Message[castMessages.size()]);
	    castMessages.clear();
	    messageId = new MessageId(view.viewId.id, token.lastMessage.id + 1);
	    token.lastMessage = messageId;
	}
	CastMessagesChannelRequester cast = new CastMessagesChannelRequester(channels.getMyId());
	cast.setMessagesToSend(messages, messageId);
	channels.makeRequestToEveryChannel(cast);
	return confirm(messageId) && changeView();
    }

    boolean confirm(MessageId messageId) {
	ConfirmMessagesChannelRequester confirm =
	    new ConfirmMessagesChannelRequester(channels.getMyId());
	confirm.setMessageIdToConfirm(messageId);
	channels.makeRequestToEveryChannel(confirm);
	return isValidGroup();
    }

    /**
     * Sends each pending point to point message to its one member.
     */
    boolean sendMessages() {
	Object[] pending;
	synchronized (this) {
	    pending = ptpMessages.toArray();
	    ptpMessages.clear();
	}
	SendMessagesChannelRequester send = new SendMessagesChannelRequester(channels.getMyId());
	for (int i = 0; i < pending.length && isValidGroup(); i++) {
	    Object[] ptp = (Object[]) pending[i];
	    int rank = channels.getRank(((Integer) ptp[0]).intValue());
	    if (rank != -1) {
		send.setMessagesToSend(new Message[] {(Message) ptp[1]}, lastDelivered);
		requestChannel(rank, send);
	    }
	}
	return changeView();
    }

    /**
     * Passes the token to the next member of the ring, skipping those that fail.
     */
    void passToken() {
	SendTokenChannelRequester send = new SendTokenChannelRequester(channels.getMyId());
	while (isValidGroup()) {
	    Token passed;
	    synchronized (this) {
		passed = token;
		token = null;
	    }
	    send.setTokenToSend(passed);
	    tokenSeen();
	    if (requestChannel(channels.nextChannel, send)) {
		return;
	    }
	    synchronized (this) {
		token = passed;
	    }
	    if (!changeView()) {
		return;
	    }
	}
    }

    /**
     * Makes the request on one channel; a failed member is dropped as faulty.
     */
    boolean requestChannel(int rank, ChannelRequester requester) {
	CommunicationChannel channel = (CommunicationChannel) channels.channels.get(rank);
	boolean done = channel.invoke(requester) && channel.waitChannel();
	int at = channels.channels.indexOf(channel);
	if (!done && at == channels.rank) {
	    channels.invalidateObject();
	} else if (!done && at != -1) {
	    channels.faultyMember(at);
	}
	return done;
    }

    /**
     * Sends the view without this member to the others, hands them the token and leaves.
     */
    void excludeItself() {
	InternalView next = new InternalView();
	if (channels.getAutoExclusionView(next)) {
	    next.viewId = new InternalViewId(view.viewId.id + 1);
	    token.viewId = next.viewId;
	    SendViewChannelRequester requester = new SendViewChannelRequester(channels.getMyId());
	    requester.setInfoToSend(next, token);
	    channels.makeRequestToEveryChannel(requester);
	    if (channels.isValidObject() && channels.channels.size() > 1) {
		SendTokenChannelRequester send = new SendTokenChannelRequester(channels.getMyId());
		send.setTokenToSend(token);
		requestChannel(channels.nextChannel, send);
	    }
	}
	excluded();
    }

    /**
     * The token was not seen for too long: with the consent of every member, this one rebuilds
     * it from the last message that any of them holds, confirms what may be pending, and goes on
     * as its holder.
     */
    void tokenLost() {
	MessageId last;
	synchronized (this) {
	    if (!isValidGroup()) {
		excluded();
	    }
	    if (!isValidGroup() || token != null || System.currentTimeMillis() - lastTokenTime < Consts.TOKEN_TIMEOUT) {
		return;
	    }
	    // a recovery allowed to another member goes first, unless it has brought no token for long
	    if (recoveringMember != -1
		&& System.currentTimeMillis() - recoveryAllowedTime < Consts.TOKEN_TIMEOUT) {
		timer.restart();
		return;
	    }
	    recoveringMember = channels.getMyId();
	    last = new MessageId(lastReceived.view, lastReceived.id);
	}
	AllowTokenRecoveryChannelRequester allow =
	    new AllowTokenRecoveryChannelRequester(channels.getMyId(), view.viewId, last);
	OutBoolean resend = new OutBoolean();
	channels.makeRequestToEveryChannel(allow);
	if (allow.getAnswer(resend) && isValidGroup()) {
	    channels.makeRequestToEveryChannel(new RecoverTokenChannelRequester(channels.getMyId()));
	    Object[] pending;
	    synchronized (this) {
		token = new Token(view.viewId, last, lastToken.nextMemberId);
		pending = received.entrySet().toArray();
	    }
	    for (int i = 0; resend.value && i < pending.length; i++) {
		Map.Entry entry = (Map.Entry) pending[i];
		Object[] cast = (Object[]) entry.getValue();
		CastMessagesChannelRequester send =
		    new CastMessagesChannelRequester(((Integer) cast[0]).intValue());
		send.setMessagesToSend((Message[]) cast[1], (MessageId) entry.getKey());
		channels.makeRequestToEveryChannel(send);
	    }
	    if (lastReceived.view != 0) {
		confirm(lastReceived);
	    }
	    processToken();
	} else {
	    synchronized (this) {
		if (recoveringMember == channels.getMyId()) {
		    recoveringMember = -1;
		}
		timer.restart();
	    }
	}
    }

    /***************************************************************************
	 * Package instance methods: membership state
	 **************************************************************************/
    void enterGroup(InternalView first, Token firstToken) {
	channels = new CommunicationChannelsManager(self, first);
	channels.consolidateView();
	view = first;
	lastToken = firstToken;
	lastReceived = new MessageId(0, 0);
	lastDelivered = lastReceived;
	int id = channels.getMyId();
	View accepted = new View(first.viewId.id, first.memberIds, first.newMembers, new int[0]);
	deliver(() -> member.memberAccepted(id, this, accepted));
	deliver(() -> member.installView(accepted));
	if (timer == null) {
	    timer = new Timer(this, Consts.TOKEN_TIMEOUT, 0);
	}
	tokenSeen();
    }

    synchronized void excluded() {
	if (channels != null) {
	    channels.freeResources();
	    channels = null;
	    token = null;
	    leaving = false;
	    castMessages.clear();
	    ptpMessages.clear();
	    received.clear();
	    recoveringMember = -1;
	    timer.stop();
	    joiningMembers.freeResources();
	    joiningMembers = new JoiningMembersHandler();
	    deliver(() -> member.excludedFromGroup());
	    notifyAll();
	}
    }

    synchronized void tokenSeen() {
	lastTokenTime = System.currentTimeMillis();
	recoveringMember = -1;
	if (channels != null) {
	    timer.restart();
	}
    }

    interface Callback {
	void call() throws Exception;
    }

    /**
     * Calls the GroupMember on its own thread, in the order of the calls.
     */
    void deliver(Callback callback) {
	memberThread.execute(() -> {
	    try {
		callback.call();
	    } catch (Exception e) {
		sensei.util.Error.unhandledException("GMS", e);
	    }
	});
    }

    static Thread daemon(Runnable runnable) {
	Thread thread = new Thread(runnable);
	thread.setDaemon(true);
	return thread;
    }
}
