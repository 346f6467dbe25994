package sensei.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerTest {

	@Test
	public void firesStopsAndRestarts() throws Exception {
		AtomicInteger fired = new AtomicInteger();
		Timer timer = new Timer(() -> fired.incrementAndGet() > 0, 200, 0);
		Thread.sleep(300);
		assertEquals("not started", 0, fired.get());
		timer.start();
		Thread.sleep(400);
		assertEquals(1, fired.get());

		timer.start();
		Thread.sleep(100);
		timer.stop();
		Thread.sleep(300);
		assertEquals("stopped before expiring", 1, fired.get());

		timer.restart();
		Thread.sleep(100);
		timer.restart();
		Thread.sleep(150);
		assertEquals("restarted before expiring", 1, fired.get());
		Thread.sleep(250);
		assertEquals(2, fired.get());
		timer.release();
	}
}
