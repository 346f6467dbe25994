/*
 * JUnit tests that run two or three Node instances in one process. They check dynamic subgroup
 * creation and removal, transactional casts and the Monitor on subgroup 5 through the nodes' event
 * strings and the lines their stores record. Most tests start from pair, which returns a creator
 * and a member that has joined with state. Others build their nodes by hand so they can close a
 * joiner's store gate, keeping its transfer pending while casts go on. Since assertions compare
 * delivery order across members, each test waits for the last expected line or event before
 * comparing lists.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import sensei.domains.Node.Note;
import sensei.domains.Node.Store;
import sensei.gms.Recorder;
import sensei.middleware.domains.DynamicSubgroupInfo;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.MonitorException;
import sensei.middleware.domains.SubgroupsHandlerException;
import sensei.middleware.domains.SubgroupsHandlerExceptionReason;

/**
 * Dynamic subgroups, transactions and the monitor.
 */
public class DomainsJoinedTest {

	/**
	 * Both nodes register a Store as static subgroup 1 and, when dynamic is true, each becomes its
	 * own dynamic subgroups user. The method returns only after the creator reports "state false"
	 * and the joiner "state true", so callers start from a settled two-member group.
	 */
	static Node[] pair(boolean dynamic) throws Exception {
		Node a = new Node(), b = new Node();
		a.domain.registerSubgroup(1, new Store());
		b.domain.registerSubgroup(1, new Store());
		if (dynamic) {
			a.domain.setDynamicSubgroupsUser(a);
			b.domain.setDynamicSubgroupsUser(b);
		}
		a.create().await("state false");
		b.join(a).await("state true");
		return new Node[] {a, b};
	}

	@Test
	public void dynamicSubgroupsAreCreatedRemovedAndHandedToJoiners() throws Exception {
		Node[] n = pair(true);
		Store mine = new Store();
		int id = n[0].domain.createSubgroup(new DynamicSubgroupInfo(), mine);
		// The first dynamic id expected here is 65536. The next one created in the group, even
		// when the other member creates it, is 65537.
		assertEquals(65536, id);
		n[1].await("created 65536 by 0");
		assertTrue(n[1].domain.castMessage(new Note(id, "d")));
		// The note must reach both the creator's own store and the store the other member holds
		// for that id in its dynamic map.
		Node.await(mine.lines, "d");
		Node.await(n[1].dynamic.get(id).lines, "d");

		// castSubgroupCreation returns no id, so the test learns the new id from the "created
		// 65537 by 1" event, which both members must report.
		n[1].domain.castSubgroupCreation(new DynamicSubgroupInfo());
		n[0].await("created 65537 by 1");
		n[1].await("created 65537 by 1");
		assertTrue(n[0].domain.removeSubgroup(id, new DynamicSubgroupInfo()));
		n[0].await("removed 65536 by 0");
		n[1].await("removed 65536 by 0");
		// Removing the dynamic subgroup excludes the local object that was registered for it.
		Node.await(mine.events, "excluded");

		assertTrue(n[0].domain.castMessage(new Note(65537, "e")));
		Node.await(n[1].dynamic.get(65537).lines, "e");
		Node c = new Node();
		c.domain.registerSubgroup(1, new Store());
		c.domain.setDynamicSubgroupsUser(c);
		// A third node that joins after the removal must accept only 65537, not the removed 65536,
		// and receive that subgroup's state holding just "e".
		c.join(n[0]).await("state true");
		assertTrue(c.events.contains("accept 65537"));
		assertFalse(c.events.contains("accept 65536"));
		assertEquals(Arrays.asList("e"), c.dynamic.get(65537).lines);

		try {
			// Subgroup 1 is static, so trying to remove it as a dynamic subgroup is refused with
			// InvalidDynamicSubgroupId.
			n[0].domain.removeSubgroup(1, null);
			fail();
		} catch (SubgroupsHandlerException e) {
			assertEquals(SubgroupsHandlerExceptionReason.InvalidDynamicSubgroupId, e.reason);
		}
	}

	@Test
	public void withoutADynamicSubgroupsUserTheCallsAreRefused() throws Exception {
		// Without setDynamicSubgroupsUser, both the local creation and the cast creation are
		// refused with DynamicBehaviourNotRegistered.
		Node[] n = pair(false);
		try {
			n[0].domain.createSubgroup(new DynamicSubgroupInfo(), new Store());
			fail();
		} catch (SubgroupsHandlerException e) {
			assertEquals(SubgroupsHandlerExceptionReason.DynamicBehaviourNotRegistered, e.reason);
		}
		try {
			n[1].domain.castSubgroupCreation(new DynamicSubgroupInfo());
			fail();
		} catch (SubgroupsHandlerException e) {
			assertEquals(SubgroupsHandlerExceptionReason.DynamicBehaviourNotRegistered, e.reason);
		}
	}

	@Test
	public void aTransactionIsDeliveredWholeAndInOrder() throws Exception {
		Node[] n = pair(false);
		Store sa = new Store(), sb = new Store();
		n[0].domain.registerSubgroup(2, sa);
		n[1].domain.registerSubgroup(2, sb);
		n[0].domain.startTransaction();
		assertTrue(n[0].domain.castMessage(new Note(2, "t1")));
		assertTrue(n[0].domain.castMessage(new Note(2, "t2")));
		// The note marked unTransactionable bypasses the open transaction and is delivered at
		// once. The 200 ms pause shows that t1 and t2 are still held, and after endTransaction
		// both members end with u, t1, t2 in that order.
		Note now = new Note(2, "u");
		now.unTransactionable = true;
		assertTrue(n[0].domain.castMessage(now));
		Node.await(sb.lines, "u");
		Thread.sleep(200);
		assertEquals(Arrays.asList("u"), sb.lines);
		assertTrue(n[0].domain.endTransaction());
		Node.await(sb.lines, "t2");
		Node.await(sa.lines, "t2");
		assertEquals(Arrays.asList("u", "t1", "t2"), sb.lines);
		assertEquals(sb.lines, sa.lines);
	}

	@Test
	public void aSecondStartKeepsTheOpenTransactionAndAnEndWithoutOneIsRefused() throws Exception {
		Node[] n = pair(false);
		Store sb = new Store();
		n[0].domain.registerSubgroup(2, new Store());
		n[1].domain.registerSubgroup(2, sb);
		// An end with no open transaction returns false. A second start keeps the open
		// transaction, so t1 stays in it, a single end closes it, and a further end returns false
		// again.
		assertFalse(n[0].domain.endTransaction());
		n[0].domain.startTransaction();
		assertTrue(n[0].domain.castMessage(new Note(2, "t1")));
		n[0].domain.startTransaction();
		assertTrue(n[0].domain.castMessage(new Note(2, "t2")));
		assertTrue(n[0].domain.endTransaction());
		assertFalse(n[0].domain.endTransaction());
		assertTrue(n[0].domain.castMessage(new Note(2, "u")));
		Node.await(sb.lines, "u");
		assertEquals(Arrays.asList("t1", "t2", "u"), sb.lines);
	}

	@Test
	public void aTransactionWhileTheCoordinatorHoldsKeepsItsPlaceAndReachesTheJoinerOnce() throws Exception {
		Store[] s = {new Store(), new Store(), new Store()};
		Node a = new Node(), b = new Node(), d = new Node();
		a.domain.registerSubgroup(1, s[0]);
		b.domain.registerSubgroup(1, s[1]);
		d.domain.registerSubgroup(1, s[2]);
		a.create().await("state false");
		b.join(a).await("state true");
		// The closed gate holds back the third member's store while it joins, so y0, the
		// transaction and y1 are all cast during its transfer.
		s[2].gate = new CountDownLatch(1);
		d.join(a);
		assertTrue(b.domain.castMessage(new Note(1, "y0")));
		Node.await(s[1].lines, "y0");
		a.domain.startTransaction();
		assertTrue(a.domain.castMessage(new Note(1, "k1")));
		assertTrue(a.domain.castMessage(new Note(1, "k2")));
		assertTrue(a.domain.endTransaction());
		Node.await(s[1].lines, "k2");
		assertTrue(b.domain.castMessage(new Note(1, "y1")));
		Node.await(s[1].lines, "y1");
		s[2].gate.countDown();
		// Every store, including the joiner's, must hold exactly y0, k1, k2, y1, so the
		// transaction reaches the joiner once and keeps its place between the casts.
		for (Store x : s) {
			Node.await(x.lines, "y1");
			assertEquals(Arrays.asList("y0", "k1", "k2", "y1"), x.lines);
		}
	}

	@Test
	public void membersLockInTurnAndAnExpelledHolderFreesTheLock() throws Exception {
		Node a = new Node(), b = new Node();
		// Each domain gets its own Monitor on subgroup 5. The creator locks before the other node
		// joins, and an unlock from a member that does not hold the lock throws MonitorException.
		Monitor ma = new Monitor(5, a.domain), mb = new Monitor(5, b.domain);
		a.domain.registerSubgroup(5, ma);
		b.domain.registerSubgroup(5, mb);
		a.create().await("state false");
		ma.lock();
		b.join(a).await("state true");
		try {
			mb.unlock();
			fail();
		} catch (MonitorException e) {
		}
		AtomicBoolean bHolds = new AtomicBoolean();
		Thread t = new Thread(() -> {
			try {
				mb.lock();
				bHolds.set(true);
			} catch (Exception e) {
			}
		});
		t.start();
		// After 300 ms the second member's lock call is still blocked, and only the holder's
		// unlock lets it through.
		Thread.sleep(300);
		assertFalse(bHolds.get());
		ma.unlock();
		Recorder.until(bHolds::get, "b holds the lock");

		AtomicBoolean aHolds = new AtomicBoolean();
		new Thread(() -> {
			try {
				ma.lock();
				aHolds.set(true);
			} catch (Exception e) {
			}
		}).start();
		Thread.sleep(300);
		assertFalse(aHolds.get());
		// The second member leaves while it holds the lock, and the creator's pending lock must
		// then succeed.
		assertTrue(b.domain.leaveGroup());
		Recorder.until(aHolds::get, "a holds the lock after b left");
	}

	@Test
	public void lockingAgainAtOnceKeepsOneMemberInsideAndAWaiterThatLeavesIsExcluded() throws Exception {
		Node[] n = {new Node(), new Node(), new Node()};
		Monitor[] m = new Monitor[3];
		for (int i = 0; i < 3; i++) {
			m[i] = new Monitor(5, n[i].domain);
			n[i].domain.registerSubgroup(5, m[i]);
		}
		n[0].create().await("state false");
		n[1].join(n[0]).await("state true");
		n[2].join(n[0]).await("state true");
		AtomicInteger inside = new AtomicInteger(), rounds = new AtomicInteger();
		List<Object> faults = Collections.synchronizedList(new ArrayList<>());
		Thread[] t = new Thread[3];
		// Three threads each lock and unlock 10 times. The inside counter records any moment when
		// two holders are inside at once, and 3 × 10 gives the expected 30 rounds.
		for (int i = 0; i < 3; i++) {
			Monitor mi = m[i];
			t[i] = new Thread(() -> {
				try {
					for (int r = 0; r < 10; r++) {
						mi.lock();
						if (inside.incrementAndGet() > 1) faults.add("two inside");
						Thread.sleep(20);
						inside.decrementAndGet();
						mi.unlock();
						rounds.incrementAndGet();
					}
				} catch (Exception e) {
					faults.add(e);
				}
			});
			t[i].start();
		}
		// The timed joins keep a hung thread from stalling the test; a hang then shows up as fewer
		// than 30 rounds.
		for (Thread x : t) x.join(60000);
		assertEquals("[]", faults.toString());
		assertEquals(30, rounds.get());

		m[0].lock();
		AtomicReference<Object> got = new AtomicReference<>();
		Thread w = new Thread(() -> {
			try {
				m[1].lock();
				got.set("locked");
			} catch (MemberStateException e) {
				got.set(e.reason);
			}
		});
		w.start();
		// The member that leaves must first be blocked inside lock, shown by the WAITING thread
		// state. Its blocked call then ends with MemberExcluded, and so does any later lock call.
		Recorder.until(() -> w.getState() == Thread.State.WAITING, "b waits for the lock");
		assertTrue(n[1].domain.leaveGroup());
		w.join(30000);
		assertEquals(MemberStateExceptionReason.MemberExcluded, got.get());
		try {
			m[1].lock();
			fail();
		} catch (MemberStateException e) {
			assertEquals(MemberStateExceptionReason.MemberExcluded, e.reason);
		}
	}

	@Test(timeout = 60000)
	public void aLockWithoutStateIsRefusedAndLeavesNoRequest() throws Exception {
		Node a = new Node(), c = new Node();
		Monitor ma = new Monitor(5, a.domain), mc = new Monitor(5, c.domain);
		Store sc = new Store();
		// The joiner's store gate stays closed, so the joiner has no state. A lock before joining,
		// and one after it is accepted in subgroup 1 but still lacks state, both throw
		// MemberWithoutState.
		sc.gate = new CountDownLatch(1);
		a.domain.registerSubgroup(1, new Store());
		a.domain.registerSubgroup(5, ma);
		c.domain.registerSubgroup(1, sc);
		c.domain.registerSubgroup(5, mc);
		a.create().await("state false");
		for (int i = 0; i < 2; i++) {
			try {
				mc.lock();
				fail();
			} catch (MemberStateException e) {
				assertEquals(MemberStateExceptionReason.MemberWithoutState, e.reason);
			}
			// Only the first pass joins. The second pass finds the "accepted 1" event already
			// present and checks the joined case.
			if (i == 0) c.join(a);
			Node.await(sc.events, "accepted 1");
		}
		// Once the gate opens and the joiner has state, both monitors must lock and unlock. This
		// shows that the refused attempts left no request pending, and the 60 s timeout catches a
		// hang here.
		Thread.sleep(300);
		sc.gate.countDown();
		c.await("state true");
		ma.lock();
		ma.unlock();
		mc.lock();
		mc.unlock();
	}
}
