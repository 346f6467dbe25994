/*
 * Holds references of members waiting to join: addMember blocks its caller until removeMembers
 * takes that reference out, getMembers lists the pending ones, and freeResources releases every
 * waiter.
 */
package sensei.gms;

import java.util.Arrays;
import java.util.HashSet;

import sensei.middleware.gms.SenseiGMSMember;

class JoiningMembersHandler {
    HashSet newMembers;

    public JoiningMembersHandler() {
	newMembers = new HashSet();
    }

    public synchronized void freeResources() {
	if (newMembers != null) {
	    newMembers.clear();
	    newMembers = null;
	    notifyAll();
	}
    }

    /**
     * Returns true when removeMembers took the reference out; false if the handler was already
     * freed, freeResources discarded the set while waiting, or the wait threw.
     */
    public synchronized boolean addMember(SenseiGMSMember ref) {
	boolean status = newMembers != null;
	if (status) {
	    newMembers.add(ref);
	    while (newMembers.contains(ref)) {
		try {
		    wait();
		    if (newMembers == null) {
			status = false;
			break;
		    }
		} catch (Exception e) {
		    status = false;
		    break;
		}
	    }
	}
	return status;
    }

    public synchronized void removeMembers(SenseiGMSMember[] members) {
	newMembers.removeAll(Arrays.asList(members));
	notifyAll();
    }

    public synchronized SenseiGMSMember[] getMembers() {
	SenseiGMSMember[] members = null;
	// Returns null rather than an empty array when nothing is pending.
	if (!newMembers.isEmpty()) {
	    members = new SenseiGMSMember[newMembers.size()];
	    newMembers.toArray(members);
	}
	return members;
    }
}
