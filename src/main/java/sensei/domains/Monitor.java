package sensei.domains;

import sensei.middleware.domains.DomainGroupHandler;
import sensei.middleware.domains.ExtendedCheckpointable;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MonitorException;
import sensei.middleware.domains.State;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * A distributed monitor as a subgroup of a domain: register it under its subgroup id, then lock
 * and unlock. It hands the subgroup callbacks and the state calls on to a MonitorImpl.
 */
public class Monitor implements ExtendedCheckpointable {
	MonitorImpl monitor;

	public Monitor(int subgroupId, DomainGroupHandler domain) {
		monitor = new MonitorImpl(subgroupId, domain);
	}

	public void lock() throws MemberStateException {
		monitor.lock();
	}

	public void unlock() throws MonitorException, MemberStateException {
		monitor.unlock();
	}

	public State getState() {
		return monitor.getState();
	}

	public void setState(State state) {
		monitor.setState(state);
	}

	public void assumeState() {
		monitor.assumeState();
	}

	public void memberAccepted(int memberId, GroupHandler handler, View view) {
		monitor.memberAccepted(memberId);
	}

	public void installView(View view) {
		monitor.installView(view);
	}

	public void excludedFromGroup() {
		monitor.excludedFromGroup();
	}

	public void processCastMessage(int sender, Message m) {
		monitor.processCastMessage(sender, m);
	}

	/**
	 * The monitor's requests are all cast; a view change alone changes nothing in its queue.
	 */
	public void processPTPMessage(int sender, Message m) {
	}

	public void changingView() {
	}
}
