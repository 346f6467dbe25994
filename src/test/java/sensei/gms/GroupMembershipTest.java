/*
 * Walks two members through the whole lifecycle: create, join, total-order casts, point-to-point
 * sends, and leaving, checking the events each Recorder logs at every step.
 */
package sensei.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import sensei.middleware.gms.GroupHandler;

public class GroupMembershipTest {

	@Test
	public void membersCreateJoinCastSendAndLeave() throws Exception {
		Recorder a = new Recorder();
		GroupHandler ha = a.create();
		a.await("accepted 0");
		a.await("view 1 [0] new [0] out []");
		assertTrue(ha.isValidGroup());
		assertEquals(0, ha.getGroupMemberId());

		Recorder b = new Recorder();
		GroupHandler hb = b.join(ha);
		b.await("accepted 1");
		// View 2 lists member 1 as new, and both members must install it.
		b.await("view 2 [0, 1] new [1] out []");
		a.await("view 2 [0, 1] new [1] out []");
		assertEquals(1, hb.getGroupMemberId());

		for (int i = 0; i < 10; i++) {
			assertTrue(ha.castMessage(new Recorder.Text("a" + i)));
			assertTrue(hb.castMessage(new Recorder.Text("b" + i)));
		}
		List<String> seenByA = a.awaitCasts(20);
		// Both members see the same 20 casts in the same order; within one sender the order is
		// kept, as a0 before a9 shows.
		assertEquals(seenByA, b.awaitCasts(20));
		assertTrue(seenByA.indexOf("0:a0") < seenByA.indexOf("0:a9"));
		assertTrue(seenByA.contains("1:b9"));

		assertTrue(ha.sendMessage(1, new Recorder.Text("p")));
		b.await("ptp 0:p");
		assertTrue(hb.sendMessage(0, new Recorder.Text("q")));
		a.await("ptp 1:q");
		// A point-to-point message reaches only its target, not the sender.
		assertFalse(b.events.contains("ptp 1:q"));

		// what the leaver accepted right before leaving reaches every member, itself included
		assertTrue(hb.castMessage(new Recorder.Text("bye")));
		assertTrue(hb.sendMessage(0, new Recorder.Text("last")));
		assertTrue(hb.leaveGroup());
		b.await("excluded");
		a.await("view 3 [0] new [] out [1]");
		assertTrue(b.events.toString(), b.events.indexOf("cast 1:bye") >= 0);
		int view3 = a.events.indexOf("view 3 [0] new [] out [1]");
		// The cast and the send made just before leaving must both come before the view that drops
		// member 1.
		assertTrue(a.events.toString(), a.events.subList(0, view3).contains("cast 1:bye")
			&& a.events.subList(0, view3).contains("ptp 1:last"));
		assertFalse(hb.isValidGroup());
		// After leaving, the handler reports id -1 and refuses further casts.
		assertEquals(-1, hb.getGroupMemberId());
		assertFalse(hb.castMessage(new Recorder.Text("late")));
		assertTrue(ha.leaveGroup());
		a.await("excluded");
	}
}
