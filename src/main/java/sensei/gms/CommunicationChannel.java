package sensei.gms;

import sensei.middleware.gms.SenseiGMSMember;

/**
 * The link to one view member: each request runs on a thread of its own, so that a broadcast
 * reaches every member at once.
 */
class CommunicationChannel implements Runnable {
    SenseiGMSMember link;
    int linkId;
    ThreadGroup threadGroup;
    Thread thread;
    ChannelRequester requester;
    boolean result;
    boolean reliable;

    public CommunicationChannel(SenseiGMSMember link, int linkId,
				ThreadGroup threadGroup) {
	this.link = link;
	this.linkId = linkId;
	this.threadGroup = threadGroup;
	reliable = true;
    }

    public SenseiGMSMember getLink() {
	return link;
    }

    public int getLinkId() {
	return linkId;
    }

    public synchronized boolean isReliable() {
	return reliable;
    }

    /**
     * Starts the request; false when the channel is freed or still busy.
     */
    public synchronized boolean invoke(ChannelRequester requester) {
	if (!reliable || thread != null) {
	    return false;
	}
	this.requester = requester;
	result = false;
	thread = new Thread(threadGroup, this);
	thread.setDaemon(true);
	thread.start();
	return true;
    }

    /**
     * Waits for the request started by invoke and gives its result.
     */
    public boolean waitChannel() {
	Thread running;
	synchronized (this) {
	    running = thread;
	}
	if (running == null) {
	    return false;
	}
	try {
	    running.join(Consts.CHANNEL_TIMEOUT);
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
	synchronized (this) {
	    boolean answered = !running.isAlive();
	    thread = null;
	    return answered && result;
	}
    }

    public synchronized void freeResources() {
	reliable = false;
    }

    public void run() {
	boolean answer = requester.invokeMember(this);
	synchronized (this) {
	    result = answer;
	}
    }
}
