package sensei.domains;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import sensei.middleware.domains.DomainMessage;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * A non-null Q1 means incoming messages are held; a null Q1 means they are delivered directly. Q2
 * stores held Q1 lists. events is drained by this thread, and a null events stops it.
 */
public class EventsQueue extends Thread {
	List events;
	List Q1;
	List Q2;
	EventsQueueUser user;
	boolean alarm;
	boolean everyMessageSent;

	/**
	 * Constructor
	 */
	public EventsQueue(EventsQueueUser user) {
		this.user = user;
		events = new ArrayList();
		Q1 = new ArrayList();
		Q2 = new ArrayList();
		alarm = false;
		everyMessageSent = true;
		// The thread starts in the constructor, so every field must be set before this line.
		start();
	}

	/**
	 * Stops the thread as an expulsion does: a null events makes run clear both queues and exit.
	 */
	public synchronized void freeResources() {
		events = null;
		this.notifyAll();
	}

	/**
	 * Unblocks the queue, moving the messages held in Q1 and/or Q2 to the
	 * events to deliver, depending on the flags
	 */
	public synchronized void unblock(boolean flushQ2, boolean flushQ1) {
		// Q1 is dumped before Q2 because dump prepends. The result is that Q2's older messages end
		// up ahead of Q1's.
		if (flushQ1) {
			dump(Q1);
		}
		if (flushQ2) {
			dumpQ2();
			alarm = true;
		}
		if (flushQ1) {
			alarm = false;
			Q1 = null;
		}
	}

	public void newCastMessage(int sender, Message message) {
		newMessage(sender, message, false, false);
	}

	public void newPTPMessage(int sender, Message message) {
		newMessage(sender, message, true, false);
	}

	public void newTransactionMessage(int sender, Message message) {
		newMessage(sender, message, false, true);
	}

	/**
	 * Delivers a message directly or queues it, depending on the state of Q1
	 * and the type of the message
	 */
	synchronized void newMessage(int sender, Message message, boolean ptp,
			boolean transaction) {
		// With no blocking, a message is delivered on the caller's thread only after pending
		// events drain, which keeps arrival order.
		if ((Q1 == null) && (!transaction)) {
			waitUntilMessagesAreSent();
			sendMessage(sender, message, ptp);
		}
		else {
			MessageEvent event = new MessageEvent(sender, message, ptp);
			// Plain messages are held in Q1. The actions of a transaction delivered while nothing is
			// held, and DomainMessages flagged unqueuedOnST, go straight to events.
			if (!transaction
					&& ((!(message instanceof DomainMessage)) || (!((DomainMessage) message).unqueuedOnST))) {
				Q1.add(event);
			}
			else {
				events.add(event);
				everyMessageSent = false;
				this.notifyAll();
			}
		}
	}

	/**
	 * Manages the expulsion of a member, processing the expulsion event and
	 * notifying all
	 */
	public synchronized void expulsed() {
		waitUntilMessagesAreSent();
		user.processExpulsionEvent();
		// A null events makes run clear both queues and exit.
		events = null;
		this.notifyAll();
	}

	/**
	 * Method to manage the view changes
	 */
	public void changingView() {
		alarm = false;
		waitUntilMessagesAreSent();
		toChangeView();
		waitUntilMessagesAreSent();
	}

	/**
	 * Manages a new view
	 */
	public void newView(View v) {
		waitUntilMessagesAreSent();
		preprocessView(v);
		waitUntilMessagesAreSent();
		user.processViewEvent(v);
		alarm = true;
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Handles the queued messages according to the user's answer to a view
	 * change
	 */
	void toChangeView() {
		switch (user.changingViewEvent()) {
		// Answer 1 keeps the queues, 2 discards them, 3 pushes Q1 onto Q2 and flushes everything,
		// and 4 flushes only Q1.
		case 1:
			break;
		case 2:
			if (Q1 != null) {
				Q1.clear();
			}
			Q2.clear();
			break;
		case 3:
			if (Q1 != null) {
				Q2.add(Q1);
			}
			dumpQ2();
			Q1 = null;
			break;
		case 4:
			if (Q1 != null) {
				dump(Q1);
				Q1 = null;
			}
			break;
		default:
			sensei.util.Error.error("DOMAINS",
					"Received wrong answer from user application: EventsQueueUser::toChangeView");
		}
	}

	/**
	 * Actions to realize before a new view arrives
	 */
	void preprocessView(View v) {
		switch (user.newViewEvent(v)) {
		case 1:
			if (Q1 != null) {
				Q2.add(Q1);
			}
			Q1 = null;
			break;
		case 2:
			if (Q1 != null) {
				Q1.clear();
			}
			Q2.clear();
			break;
		case 3:
			if (Q1 != null) {
				Q2.add(Q1);
			}
			dumpQ2();
			Q1 = null;
			break;
		case 4:
			if (Q1 != null) {
				dump(Q1);
				Q1 = null;
			}
			break;
		default:
			sensei.util.Error.error("DOMAINS",
					"Received wrong answer from user application: EventsQueueUser::preprocessView");
		}
		// Whatever the answer, a fresh Q1 exists afterwards, so messages of the new view are held
		// until unblock.
		if (Q1 == null) {
			Q1 = new ArrayList();
		}
	}

	/**
	 * Waits until the messages are sent
	 */
	synchronized void waitUntilMessagesAreSent() {
		while (!everyMessageSent) {
			try {
				this.wait();
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Implements the run method from thread class
	 */
	public void run() {
		while (true) {
			try {
				synchronized (this) {
					while ((events != null) && (events.isEmpty())) {
						// The alarm is handled at most once per setting, and only when no events
						// are pending.
						if (alarm) {
							user.processAlarmEvent();
							alarm = false;
						}
						else {
							this.wait();
						}
					}
				}
				if (events != null) {
					processEvents();
				}
				else {
					synchronized (this) {
						Q2.clear();
						if (Q1 != null) {
							Q1.clear();
						}
						Q2 = null;
						Q1 = null;
						user = null;
					}
					return;
				}
			}
			catch (InterruptedException e) {
				sensei.util.Error.unhandledException("DOMAINS", e);
			}
		}
	}

	/**
	 * Processes every event received
	 */
	void processEvents() {
		while (true) {
			MessageEvent event = null;
			synchronized (this) {
				if (!events.isEmpty()) {
					event = (MessageEvent) events.remove(0);
				}
				else {
					everyMessageSent = true;
					this.notifyAll();
					return;
				}
			}
			sendMessage(event.sender, event.message, event.ptp);
		}
	}

	/**
	 * Delivers a message to the user, as point-to-point or as cast message
	 */
	void sendMessage(int sender, Message message, boolean ptp) {
		if (ptp) {
			user.processPTPMessageEvent(sender, message);
		}
		else {
			user.processCastMessageEvent(sender, message);
		}
	}

	/**
	 * Dumps every queue held in Q2
	 */
	synchronized void dumpQ2() {
		// Walking Q2 in reverse while each list is prepended leaves the first-held list at the
		// front.
		for (ListIterator i = Q2.listIterator(Q2.size()); i.hasPrevious();) {
			dump((List) i.previous());
		}
		Q2.clear();
	}

	/**
	 * Dumps the message from the queues. Puts them from the end to the
	 * beginning
	 */
	synchronized void dump(List queue) {
		if (queue.size() > 0) {
			for (ListIterator i = queue.listIterator(queue.size()); i
					.hasPrevious();) {
				// Prepending in reverse keeps the queue's own order ahead of pending events. For
				// example, a queue [a,b] and events [x] give [a,b,x].
				events.add(0, i.previous());
			}
			queue.clear();
			everyMessageSent = false;
			this.notifyAll();
		}
	}

	/**
	 * Inner class MessageEvent
	 */
	class MessageEvent {
		int sender;
		Message message;
		boolean ptp;

		public MessageEvent(int sender, Message message, boolean ptp) {
			this.sender = sender;
			this.message = message;
			this.ptp = ptp;
		}
	}
}
