package sensei.util;

public interface TimerListener
{
	/**
	 * Called when the timer expires; returning false ends the timer.
	 */
	boolean timerExpired();
}
