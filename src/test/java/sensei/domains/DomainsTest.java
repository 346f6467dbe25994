/*
 * JUnit tests of the domain layer in one process, run through Node instances and the stores they
 * register as subgroups. They cover state transfer to joiners, the order of casts per subgroup,
 * expulsion on subgroup errors or mismatched static subgroups, coordinator election, casts held
 * while a joiner lacks state, properties, and subgroup registration. The last test drives an
 * EventsQueue directly with a hand-written user, without any group. Each test waits for the last
 * expected event or line before it compares lists, since delivery runs on other threads.
 */
package sensei.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import sensei.domains.Node.Note;
import sensei.domains.Node.Store;
import sensei.gms.Recorder;
import sensei.middleware.domains.BehaviourOnViewChanges;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.Property;
import sensei.middleware.domains.SubgroupsHandlerException;
import sensei.middleware.domains.SubgroupsHandlerExceptionReason;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

public class DomainsTest {

	@Test
	public void joinerGetsTheCheckpointableStateAndTheCreatorAssumesIt() throws Exception {
		Store sa = new Store();
		Node a = new Node();
		a.domain.registerSubgroup(1, sa);
		// A lone creator reaches "state false"; its store is accepted as member 0 and then assumes
		// its state instead of receiving one.
		a.create().await("state false");
		assertTrue(a.events.contains("accepted"));
		assertEquals(Arrays.asList("accepted 0", "assumed"), sa.events);
		assertTrue(a.domain.castMessage(new Note(1, "x")));
		Node.await(sa.lines, "x");

		Store sb = new Store();
		Node b = new Node();
		b.domain.registerSubgroup(1, sb);
		// The joiner gets x through the state the creator gave. Leaving produces "expulsed
		// GroupLeft" on the node and "excluded" on its store.
		b.join(a).await("state true");
		assertEquals(Arrays.asList("x"), sb.lines);
		assertTrue(sa.events.contains("gave"));
		assertTrue(b.domain.leaveGroup());
		b.await("expulsed GroupLeft");
		Node.await(sb.events, "excluded");
	}

	@Test
	public void castsReachTheirSubgroupInOneOrderOnEveryMember() throws Exception {
		Store a1 = new Store(), a2 = new Store(), b1 = new Store(), b2 = new Store();
		Node a = new Node();
		a.domain.registerSubgroup(1, a1);
		a.domain.registerSubgroup(2, a2);
		a.create().await("state false");
		Node b = new Node();
		b.domain.registerSubgroup(1, b1);
		b.domain.registerSubgroup(2, b2);
		b.join(a).await("state true");
		// Five rounds of one note from each member give 10 lines, and the Text cast adds one, so
		// each subgroup-1 store ends with 11 identical lines. The subgroup-2 stores get only
		// "all", and the point-to-point note shows up as an event rather than a line.
		for (int i = 0; i < 5; i++) {
			assertTrue(a.domain.castMessage(new Note(1, "a" + i)));
			assertTrue(b.domain.castMessage(new Note(1, "b" + i)));
		}
		assertTrue(b.domain.castMessage(new Recorder.Text("all")));
		assertTrue(a.domain.sendMessage(1, new Note(2, "p")));
		Node.await(b2.events, "ptp p");
		Node.await(a1.lines, "all");
		Node.await(b1.lines, "all");
		assertEquals(a1.lines, b1.lines);
		assertEquals(11, a1.lines.size());
		assertEquals(Arrays.asList("all"), a2.lines);
		Node.await(b2.lines, "all");
		assertEquals(Arrays.asList("all"), b2.lines);
	}

	@Test
	public void aSubgroupThatThrowsExpelsItsMember() throws Exception {
		Node a = new Node();
		a.domain.registerSubgroup(1, new Store());
		a.create().await("state false");
		Node b = new Node();
		b.domain.registerSubgroup(1, new Store());
		Store faulty = new Store();
		b.domain.registerSubgroup(2, faulty);
		b.join(a).await("state true");
		// Only the joiner has subgroup 2. After this cast it must report subgroup 2 as offending
		// and be expelled with SubgroupError, and from then on it is outside the group and its
		// casts return false.
		assertTrue(a.domain.castMessage(new Note(2, "boom")));
		b.await("offending 2");
		b.await("expulsed SubgroupError");
		Node.await(faulty.events, "excluded");
		assertFalse(b.domain.isValidGroup());
		assertFalse(b.domain.castMessage(new Note(1, "late")));
	}

	@Test
	public void aJoinerWithOtherStaticSubgroupsIsExpelled() throws Exception {
		Node a = new Node();
		a.domain.registerSubgroup(1, new Store());
		a.create().await("state false");
		Node b = new Node();
		// The joiner registers a Recorder instead of a Store as subgroup 1, and the expected
		// expulsion reason is WrongStaticSubgroups, given before it gets any state.
		b.domain.registerSubgroup(1, new Recorder());
		b.join(a).await("expulsed WrongStaticSubgroups");
		assertFalse(b.events.contains("state true"));
	}

	@Test
	public void theElectorChoosesTheCoordinator() throws Exception {
		Store sa = new Store(), sb = new Store(), sc = new Store();
		Node a = new Node(), b = new Node(), c = new Node();
		// Every node is its own elector. The first joiner could only take its state from the
		// creator, so a count of one "gave" on each side shows that the third node's state came
		// from the first joiner.
		a.domain.setCoordinatorElector(a);
		b.domain.setCoordinatorElector(b);
		c.domain.setCoordinatorElector(c);
		a.domain.registerSubgroup(1, sa);
		b.domain.registerSubgroup(1, sb);
		c.domain.registerSubgroup(1, sc);
		a.create().await("state false");
		b.join(a).await("state true");
		a.await("props 1");
		c.join(b).await("state true");
		assertEquals(1, sa.events.stream().filter("gave"::equals).count());
		assertEquals(1, sb.events.stream().filter("gave"::equals).count());
	}

	@Test
	public void aCastWhileTheJoinerHasNoStateComesAfterItsState() throws Exception {
		Store sa = new Store(), sb = new Store();
		Node a = new Node();
		a.domain.registerSubgroup(1, sa);
		a.create();
		assertTrue(a.domain.castMessage(new Note(1, "x")));
		Node.await(sa.lines, "x");
		// The closed gate leaves the joiner without state while y is cast. After 300 ms even the
		// sender's store still shows only x, so y is held on every member.
		sb.gate = new CountDownLatch(1);
		Node b = new Node();
		b.domain.registerSubgroup(1, sb);
		b.join(a);
		assertTrue(a.domain.castMessage(new Note(1, "y")));
		Thread.sleep(300);
		assertEquals(Arrays.asList("x"), sa.lines);
		sb.gate.countDown();
		Node.await(sb.lines, "y");
		// The joiner's events, after its first one, must be the set state and then the cast, so
		// the held cast comes after the state.
		assertEquals(Arrays.asList("set [x]", "cast y"), new ArrayList<>(sb.events).subList(1, 3));
		assertEquals(Arrays.asList("x", "y"), sb.lines);
		assertEquals(Arrays.asList("x", "y"), sa.lines);
	}

	@Test
	public void aJoinerWhoseTransferSpansAViewGetsEachHeldCastOnce() throws Exception {
		// The scenario repeats for every BehaviourOnViewChanges value given to the creator.
		// Another node joins, starting a new view, while the first joiner's transfer is still
		// held, and every store must end with each note exactly once.
		for (BehaviourOnViewChanges behaviour : BehaviourOnViewChanges.values()) {
			Store sa = new Store(), sb = new Store(), sc = new Store();
			Node a = new Node(behaviour), b = new Node(), c = new Node();
			a.domain.registerSubgroup(1, sa);
			b.domain.registerSubgroup(1, sb);
			c.domain.registerSubgroup(1, sc);
			a.create().await("state false");
			assertTrue(a.domain.castMessage(new Note(1, "x")));
			Node.await(sa.lines, "x");
			sb.gate = new CountDownLatch(1);
			b.join(a);
			for (String m : new String[] {"m1", "m2", "m3"}) {
				assertTrue(a.domain.castMessage(new Note(1, m)));
			}
			// Its properties pass the hold: once a has them, b holds m1..m3 in this view.
			a.domain.setProperties(new Property[0]);
			a.await("props 0");
			c.join(a).await("state true");
			sb.gate.countDown();
			b.await("state true");
			assertTrue(a.domain.castMessage(new Note(1, "end")));
			for (Store s : new Store[] {sa, sb, sc}) {
				Node.await(s.lines, "end");
				assertEquals(behaviour + "", Arrays.asList("x", "m1", "m2", "m3", "end"), s.lines);
			}
		}
	}

	@Test
	public void everyMemberSeesThePropertiesAndTheListenerIsTold() throws Exception {
		Node a = new Node(), b = new Node();
		try {
			// Before the node is in a group, reading properties throws MemberWithoutState.
			// Properties set before create or join are then read from the other member by member
			// ids 0 and 1.
			a.domain.getAllProperties();
			fail();
		} catch (MemberStateException e) {
			assertEquals(MemberStateExceptionReason.MemberWithoutState, e.reason);
		}
		a.domain.setProperties(new Property[] {new Property("name", "a")});
		b.domain.setProperties(new Property[] {new Property("name", "b")});
		a.create().await("state false");
		b.join(a).await("state true");
		assertEquals("a", b.domain.getMemberProperty(0, "name"));
		a.await("props 1");
		assertEquals("b", a.domain.getMemberProperty(1, "name"));
		b.domain.addProperties(new Property[] {new Property("k", "v")});
		// Added and removed properties spread to the other member asynchronously, so they are
		// polled. After the removal, both totals still count two entries, one for each of the two
		// members.
		Recorder.until(() -> "v".equals(property(a, 1, "k")) && "v".equals(property(b, 1, "k")), "k on both");
		b.domain.removeProperties(new Property[] {new Property("name", null)});
		Recorder.until(() -> property(a, 1, "name") == null, "name removed");
		assertEquals(2, a.domain.getAllProperties().length);
		assertEquals(2, b.domain.getPropertyForAllMembers("name").length);
		assertEquals("v", b.domain.getProperty("k"));
	}

	/**
	 * Turns checked exceptions into AssertionError so the helper can be called inside the
	 * condition lambdas given to Recorder.until.
	 */
	static String property(Node n, int member, String name) {
		try {
			return n.domain.getMemberProperty(member, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aSubgroupIdIsRegisteredOnceAndClearForgetsIt() throws Exception {
		Node a = new Node();
		Store first = new Store();
		a.domain.registerSubgroup(7, first);
		// A second registration under id 7 is refused with SubgroupIdAlreadyInUse. getSubgroupId
		// returns 7 for the registered object and 0 once clear has run.
		try {
			a.domain.registerSubgroup(7, new Store());
			fail();
		} catch (SubgroupsHandlerException e) {
			assertEquals(SubgroupsHandlerExceptionReason.SubgroupIdAlreadyInUse, e.reason);
		}
		assertEquals(7, a.domain.subgroups.getSubgroupId(first));
		a.domain.subgroups.clear();
		assertEquals(0, a.domain.subgroups.getSubgroupId(first));
	}

	/** A view change after an unblock finds nothing held since the last view: Q1 is null. */
	@Test
	public void viewChangesAfterAnUnblockDeliverWhatIsHeld() throws Exception {
		// The user's newViewEvent and changingViewEvent return answer[0]. It is set to 1 for the
		// new view, 3 for the first two changingView calls and 2 for the third, and both casts
		// must still reach processCastMessageEvent in order, a then b.
		int[] answer = new int[1];
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		EventsQueue q = new EventsQueue(new EventsQueueUser() {
			public void processExpulsionEvent() {
			}

			public int changingViewEvent() {
				return answer[0];
			}

			public int newViewEvent(View v) {
				return answer[0];
			}

			public void processViewEvent(View v) {
			}

			public void processAlarmEvent() {
			}

			public void processPTPMessageEvent(int sender, Message m) {
			}

			public void processCastMessageEvent(int sender, Message m) {
				got.add(m.toString());
			}
		});
		q.unblock(true, true);
		answer[0] = 1;
		q.newView(new View(1, new int[] {0}, new int[0], new int[0]));
		q.newCastMessage(0, new Recorder.Text("a"));
		answer[0] = 3;
		q.changingView();
		q.changingView();
		answer[0] = 2;
		q.changingView();
		q.newCastMessage(0, new Recorder.Text("b"));
		assertEquals(Arrays.asList("a", "b"), got);
		q.freeResources();
	}
}
