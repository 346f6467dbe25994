/*
 * Runs a restartable one-shot countdown on its own thread, which the constructor starts. run waits
 * until start, sleeps the period in accuracy-sized slices so a stop takes effect within one slice,
 * then calls listener.timerExpired, whose result decides whether the thread keeps serving further
 * starts. Callers change the flags under the object's lock, and release ends the thread and joins
 * it.
 */
package sensei.util;

public class Timer
	implements Runnable
{
	long loops;
	long loopSleep;
	long finalSleep;

	volatile boolean timerRunning;
	/**
	 * Set by start after a stop; at the end of a cycle run copies it into timerStarted, so a
	 * restart launches a fresh countdown without waiting.
	 */
	boolean timerRestarted;
	boolean timerStarted;
	volatile boolean timerStopped;

	TimerListener listener;
	Thread associatedThread;

	static final long accuracyPeriods = 10;
	
	public Timer(TimerListener listener, long period, long accuracy)
	{
		this.listener = listener;
		setValues(period, accuracy);
		
		timerRunning = true;
		timerRestarted = false;
		timerStarted = false;
		timerStopped = false;

		associatedThread = new Thread(this);
		associatedThread.start();
	}

	public synchronized void start()
	{
		boolean notify = false;

		if (!timerStarted)
		{
			notify = true;
			timerStarted = true;
		}
		else
		if (timerStopped)
		{
			notify = true;
			timerRestarted = true;
		}

		if (notify) notifyAll();
	}

	public synchronized void stop()
	{
		if (timerStarted)
		{
			timerStopped = true;
			timerRestarted = false;
		}
	}

	public synchronized void restart()
	{
		stop();
		start();
	}

	public void release()
	{
		Thread auxThread = associatedThread;
		if (auxThread == null) return;

		synchronized(this)
		{
			timerStopped = true;
			timerRunning = false;
			notifyAll();
		}

		try
		{
			auxThread.join();
		}
		catch (Exception e)
		{
			Error.unhandledException("Util", e);
		}
	}

	public void run()
	{
		long i;

		try
		{
			while (timerRunning)
			{
				synchronized(this)
				{
					while (!timerStarted && timerRunning)
					{
						wait();
					}
				}

				if (timerRunning)
				{
					for (i = 0; !timerStopped && i < loops; i ++)
					{
						Thread.sleep(loopSleep);
					}
		
					if (!timerStopped && finalSleep > 0L)
					{
						Thread.sleep(finalSleep);
					}
		
					if (!timerStopped)
					{
						timerRunning = listener.timerExpired();
					}
				}

				synchronized(this)
				{
					timerStarted = timerRestarted;
					timerRestarted = false;
					timerStopped = false;
				}
			}
		}
		catch (Exception e)
		{
			timerRunning = false;

			Error.unhandledException("Util", e);
		}

		listener = null;
		associatedThread = null;
	}

	void setValues(long period, long accuracy)
	{
		// A non-positive period makes every field zero, so the listener fires as soon as the timer
		// starts.
		if (period <= 0)
		{
			loops = 0;
			finalSleep = 0;
			loopSleep = 0;
		}
		else
		{
			if (accuracy <= 0)
			{
				// Example: period 1000 and accuracy 0 give accuracy 101, so loops is 9, loopSleep
				// is 101 and finalSleep is 91, totalling 1000 ms.
				accuracy = 1 + period / accuracyPeriods;
			}

			loops = period / accuracy;
			finalSleep = period % accuracy;
			loopSleep = accuracy;
		}
	}
}
