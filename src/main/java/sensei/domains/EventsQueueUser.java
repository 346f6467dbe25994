package sensei.domains;

import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * Receives the events of an EventsQueue, on the queue's thread or on the caller's.
 */
interface EventsQueueUser {
	void processExpulsionEvent();

	/**
	 * Tells what the change of view does to the held messages: 1 keeps them, 2 discards them, 3
	 * delivers every held message and 4 delivers those held since the last view.
	 */
	int changingViewEvent();

	/**
	 * Same answers as changingViewEvent, except that 1 moves the messages held since the last
	 * view to the older ones, still held.
	 */
	int newViewEvent(View v);

	void processViewEvent(View v);

	void processAlarmEvent();

	void processPTPMessageEvent(int sender, Message message);

	void processCastMessageEvent(int sender, Message message);
}
