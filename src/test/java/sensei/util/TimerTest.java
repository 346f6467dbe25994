/*
 * Checks that the timer fires only after start, fires once per start, does not fire once stopped,
 * and that restart begins its 400 ms wait again.
 */
package sensei.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerTest {

	@Test
	public void firesStopsAndRestarts() throws Exception {
		AtomicInteger fired = new AtomicInteger();
		// The callback only counts calls.
		Timer timer = new Timer(() -> fired.incrementAndGet() > 0, 400, 0);
		Thread.sleep(500);
		assertEquals("not started", 0, fired.get());
		timer.start();
		Thread.sleep(800);
		assertEquals(1, fired.get());

		timer.start();
		Thread.sleep(200);
		timer.stop();
		Thread.sleep(600);
		assertEquals("stopped before expiring", 1, fired.get());

		timer.restart();
		Thread.sleep(200);
		// Restarting 200 ms in resets the wait, so 300 ms later nothing has fired, and by 800 ms
		// after this restart it has fired once more.
		timer.restart();
		Thread.sleep(300);
		assertEquals("restarted before expiring", 1, fired.get());
		Thread.sleep(500);
		assertEquals(2, fired.get());
		timer.release();
	}
}
