package sensei.domains;

import sensei.middleware.domains.DomainGroupHandler;
import sensei.middleware.domains.MemberStateException;
import sensei.middleware.domains.MemberStateExceptionReason;
import sensei.middleware.domains.MonitorMessage;
import sensei.middleware.domains.MonitorState;
import sensei.middleware.domains.State;

/**
 * Builds the messages and the state of a MonitorImpl, and casts the messages to its subgroup
 * through the domain handler.
 */
class MonitorFactory {
	int subgroup;
	DomainGroupHandler domain;

	/**
	 * subgroupIndex is the monitor's subgroup id until setSubgroup changes it.
	 */
	public MonitorFactory(int subgroupIndex, DomainGroupHandler domain) {
		subgroup = subgroupIndex;
		this.domain = domain;
	}

	public void setSubgroup(int subgroupId) {
		subgroup = subgroupId;
	}

	public State createState(int[] locks) {
		return new MonitorState(locks);
	}

	/**
	 * After this, castLock and castUnlock throw NullPointerException, which the monitor reports as
	 * an exclusion.
	 */
	public void freeResources() {
		domain = null;
	}

	public void castLock() throws Exception {
		cast(true);
	}

	public void castUnlock() throws Exception {
		cast(false);
	}

	/**
	 * A fresh message for every cast, since the group may still hold the previous one. A cast
	 * the group refuses means this member is no longer in it.
	 */
	void cast(boolean lock) throws Exception {
		MonitorMessage message = new MonitorMessage();
		message.lock = lock;
		message.subgroup = subgroup;
		// A lock waits for its own delivery, so it must not be held back inside a transaction.
		message.unTransactionable = true;
		if (!domain.castMessage(message)) {
			throw new MemberStateException(MemberStateExceptionReason.MemberExcluded);
		}
	}
}
