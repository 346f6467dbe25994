package sensei.domains;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import sensei.gms.Recorder;
import sensei.middleware.domains.BehaviourOnViewChanges;
import sensei.middleware.domains.CoordinatorElector;
import sensei.middleware.domains.CoordinatorInformation;
import sensei.middleware.domains.DomainExpulsionReason;
import sensei.middleware.domains.DomainGroupUser;
import sensei.middleware.domains.DomainMessage;
import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.DynamicSubgroupsUser;
import sensei.middleware.domains.ExtendedCheckpointable;
import sensei.middleware.domains.PropertiesListener;
import sensei.middleware.domains.State;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMember;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * A domain member as an application builds it, recording what the domain tells it.
 */
public class Node implements DomainGroupUser, PropertiesListener, CoordinatorElector, DynamicSubgroupsUser {
	/**
	 * Cast payload for a subgroup: the constructor fills the inherited subgroup field, and the
	 * text is what Store delivers.
	 */
	public static class Note extends DomainMessage {
		String text;

		public Note(int subgroup, String text) {
			this.subgroup = subgroup;
			this.text = text;
		}
	}

	public static class Log implements State {
		List<String> lines;

		Log(List<String> lines) {
			// Copying makes the Log a snapshot, so notes the Store delivers after getState do not
			// change the state being transferred.
			this.lines = new ArrayList<>(lines);
		}
	}

	/** A subgroup whose state is the notes it delivered; "boom" makes it throw. */
	public static class Store implements ExtendedCheckpointable {
		/**
		 * Both lists are synchronized because callbacks add to them while the test thread reads
		 * them; lines holds delivered texts in delivery order, and events holds every callback.
		 */
		public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
		public final List<String> events = Collections.synchronizedList(new ArrayList<>());
		/**
		 * When set, memberAccepted blocks on this latch until a test counts it down, which holds
		 * the subgroup inside acceptance; null means no wait.
		 */
		public CountDownLatch gate;

		public State getState() throws RemoteException {
			events.add("gave");
			return new Log(lines);
		}

		public void setState(State state) {
			// Received lines are appended to what is already held, not replacing it, and any State
			// other than Log fails the cast; for example, an empty store given [a, b] logs "set
			// [a, b]".
			lines.addAll(((Log) state).lines);
			events.add("set " + lines);
		}

		public void assumeState() {
			events.add("assumed");
		}

		public void processCastMessage(int sender, Message m) throws RemoteException {
			// Messages that are not Notes are recorded by their toString.
			String text = (m instanceof Note) ? ((Note) m).text : m.toString();
			// The throw comes before both adds, so a "boom" cast leaves no trace in lines or
			// events.
			if (text.equals("boom")) throw new RemoteException(text);
			lines.add(text);
			events.add("cast " + text);
		}

		public void processPTPMessage(int sender, Message m) {
			// Unlike casts, point-to-point messages must be Notes or the cast fails.
			events.add("ptp " + ((Note) m).text);
		}

		public void excludedFromGroup() {
			events.add("excluded");
		}

		public void installView(View view) {
		}

		public void changingView() {
		}

		public void memberAccepted(int memberId, GroupHandler handler, View view) {
			events.add("accepted " + memberId);
			try {
				// An interrupt ends the wait silently and acceptance carries on.
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
			}
		}
	}

	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Subgroup id to its Store, shared by acceptSubgroup and subgroupCreated.
	 */
	public final Map<Integer, Store> dynamic = new ConcurrentHashMap<>();
	public final DomainGroupHandlerImpl domain;
	public GroupHandler handler;

	public Node() throws Exception {
		this(BehaviourOnViewChanges.DiscardHeldMessages);
	}

	public Node(BehaviourOnViewChanges behaviour) throws Exception {
		domain = new DomainGroupHandlerImpl(behaviour);
		domain.setDomainGroupUser(this);
		domain.setPropertiesListener(this);
	}

	public Node create() throws Exception {
		handler = Recorder.service().createGroup(Recorder.service().getFactoryCreator().create(domain));
		return this;
	}

	public Node join(Node member) throws Exception {
		// member.handler must already be set by create or join on that node, because it is the
		// coordinator this node joins through.
		handler = Recorder.service().joinGroup(member.handler, Recorder.service().getFactoryCreator().create(domain));
		return this;
	}

	public void await(String event) {
		Recorder.until(() -> events.contains(event), event + " in " + events);
	}

	public static void await(List<String> list, String event) {
		Recorder.until(() -> list.contains(event), event + " in " + list);
	}

	public void domainAccepted(int viewId) {
		events.add("accepted");
	}

	public void domainExpulsed(DomainExpulsionReason reason) {
		events.add("expulsed " + reason);
	}

	public void stateObtained(boolean transferred) {
		events.add("state " + transferred);
	}

	public void offendingSubgroup(int subgroup, String name) {
		events.add("offending " + subgroup);
	}

	public void propertiesUpdated(int member) {
		events.add("props " + member);
	}

	/** The newest candidate. */
	public int getCoordinator(int subgroup, CoordinatorInformation[] info) {
		// Takes the last entry, so with three candidates the third one's member wins; an empty
		// array throws ArrayIndexOutOfBoundsException.
		return info[info.length - 1].member;
	}

	public GroupMember acceptSubgroup(int id, DynamicSubgroupInfo info) {
		events.add("accept " + id);
		// computeIfAbsent returns the same Store if this id was already accepted or created here.
		return dynamic.computeIfAbsent(id, k -> new Store());
	}

	public GroupMember subgroupCreated(int creator, int id, DynamicSubgroupInfo info) {
		events.add("created " + id + " by " + creator);
		return dynamic.computeIfAbsent(id, k -> new Store());
	}

	public void subgroupRemoved(int creator, int id, DynamicSubgroupInfo info) {
		// The Store stays in dynamic after removal.
		events.add("removed " + id + " by " + creator);
	}
}
