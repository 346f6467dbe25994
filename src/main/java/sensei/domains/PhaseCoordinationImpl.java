/*
 * Lets this package build a PhaseCoordination with its transferFinished flag set.
 */
package sensei.domains;

import sensei.middleware.domains.PhaseCoordination;

class PhaseCoordinationImpl extends PhaseCoordination {
	public PhaseCoordinationImpl(boolean transferFinished) {
		this.transferFinished = transferFinished;
	}
}
