/*
 * Crash tests on a three-member group. kill fakes a crash by reaching into an ActiveGroupMember:
 * it drops the token, stops its channels, timer and token thread, and unexports it. The tests then
 * check that the survivors expel the dead member and keep a common cast order, that a message the
 * dead token holder confirmed to one member is delivered by both before the new view, that the
 * token recovery handshake can be driven step by step, and that a lone survivor excludes itself
 * instead of installing a view.
 */
package sensei.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.junit.Test;

import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.MessageId;

public class FailuresTest {

	/**
	 * A group of three, each member's Recorder first.
	 */
	static Recorder[] group() throws Exception {
		Recorder[] members = {new Recorder(), new Recorder(), new Recorder()};
		GroupHandler first = members[0].create();
		members[1].join(first);
		members[2].join(first);
		for (Recorder member : members) {
			// Every member must see the three-member view before a test starts, so ids 0, 1 and 2
			// are settled.
			member.await("view 3 [0, 1, 2] new [2] out []");
		}
		return members;
	}

	static ActiveGroupMember handler(Recorder member) {
		// Relies on the service handing out ActiveGroupMember handlers.
		return (ActiveGroupMember) member.handler;
	}

	/**
	 * The member stops: no remote object, no token thread; when holding is true it dies while
	 * it holds the token.
	 */
	static void kill(Recorder member, boolean holding) throws Exception {
		ActiveGroupMember dying = handler(member);
		// until retries the block; when holding is true it returns false until the token reaches
		// this member, so the crash happens while the member holds the token.
		Recorder.until(() -> {
			synchronized (dying) {
				if (holding && dying.token == null) {
					return false;
				}
				// The token is cleared and communications stopped together under the member's own
				// monitor.
				dying.token = null;
				dying.channels.stopCommunications();
			}
			dying.timer.release();
			dying.tokenThread.shutdownNow();
			return true;
		}, "the token at the dying member");
		// Forced unexport makes remote calls to the dead member fail from now on.
		UnicastRemoteObject.unexportObject(dying, true);
	}

	static void castAndCompare(Recorder a, Recorder b, int already) throws Exception {
		for (int i = 0; i < 5; i++) {
			assertTrue(a.handler.castMessage(new Recorder.Text("a" + i)));
			assertTrue(b.handler.castMessage(new Recorder.Text("b" + i)));
		}
		// Each side casts five messages, so both must end with already + 10 deliveries, and equal
		// lists mean the same total order.
		List<String> seen = a.awaitCasts(already + 10);
		assertEquals(seen, b.awaitCasts(already + 10));
	}

	@Test
	public void crashedMemberIsExpelledAndCastsGoOn() throws Exception {
		Recorder[] m = group();
		kill(m[2], false);
		castAndCompare(m[0], m[1], 0);
		m[0].await("view 4 [0, 1] new [] out [2]");
		m[1].await("view 4 [0, 1] new [] out [2]");
	}

	@Test
	public void lostTokenIsRecoveredWithoutLosingAConfirmedMessage() throws Exception {
		Recorder[] m = group();
		kill(m[2], true);
		// what the dead holder had cast to both, and confirmed to the first only
		Message[] last = {new Recorder.Text("last")};
		MessageId id = new MessageId(3, 1000);
		// Member 2's last messages reach both survivors, but only the first is told they are
		// confirmed; both must still deliver them before the view that drops member 2.
		assertTrue(handler(m[0]).receiveMessages(2, last, id));
		assertTrue(handler(m[1]).receiveMessages(2, last, id));
		assertTrue(handler(m[0]).confirmMessages(2, id));
		for (int i = 0; i < 2; i++) {
			m[i].await("view 4 [0, 1] new [] out [2]");
			int delivered = m[i].events.indexOf("cast 2:last");
			assertTrue(m[i].events.toString(), delivered >= 0
				&& delivered < m[i].events.indexOf("view 4 [0, 1] new [] out [2]"));
		}
		// already is 1 because "2:last" is already in the casts lists.
		castAndCompare(m[0], m[1], 1);
	}

	@Test
	public void memberThatAllowedARecoveryLetsItFinish() throws Exception {
		Recorder[] m = group();
		kill(m[2], true);
		ActiveGroupMember a = handler(m[0]);
		ActiveGroupMember b = handler(m[1]);
		// Stopping both timers and sleeping past the token timeout keeps either survivor from
		// starting a recovery of its own, so the test drives each step by hand.
		a.timer.stop();
		b.timer.stop();
		Thread.sleep(Consts.TOKEN_TIMEOUT);
		// the first member's recovery: every member allows it, then the second one's timer
		// expires, then the first one recovers the token
		assertTrue(a.allowTokenRecovery(0, a.view.viewId).recoveryAllowed);
		assertTrue(b.allowTokenRecovery(0, b.view.viewId).recoveryAllowed);
		b.tokenLost();
		assertTrue(b.recoverToken(0));
	}

	@Test
	public void sideWithoutMajorityExcludesItself() throws Exception {
		Recorder[] m = group();
		kill(m[1], false);
		kill(m[2], false);
		m[0].await("excluded");
		// With two of three members gone, the survivor has no majority, so it is excluded and
		// never installs a one-member view 4.
		assertFalse(m[0].handler.isValidGroup());
		assertFalse(m[0].events.toString(), m[0].events.contains("view 4 [0] new [] out [1, 2]"));
	}
}
