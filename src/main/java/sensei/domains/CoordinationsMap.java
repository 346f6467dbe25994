package sensei.domains;

import java.util.Map;

import sensei.middleware.domains.PhaseCoordination;
import sensei.middleware.domains.SubgroupCoordination;
import sensei.util.IntWrapper;

/**
 * The coordinations of the subgroups taking part in a state transfer, keyed by subgroup id
 * (IntWrapper to SubgroupCoordination). A coordination is valid while its subgroup still has
 * transfer steps to run: it has a phase and that phase has not finished. anyValidCoordination
 * tells whether any of them is, as last computed.
 */
class CoordinationsMap {
	Map coordinationsMap;
	boolean anyValidCoordination;

	public CoordinationsMap(Map coordinations, boolean anyValid) {
		coordinationsMap = coordinations;
		anyValidCoordination = anyValid;
	}

	/** Phase of the given subgroup, null if it has no coordination here. */
	public PhaseCoordination getPhase(IntWrapper subgroup) {
		SubgroupCoordination coord = (SubgroupCoordination) coordinationsMap.get(subgroup);
		return (coord == null) ? null : coord.phase;
	}

	/** Starts a new count of valid coordinations; updateValidity adds each one to it. */
	public void resetValidity() {
		anyValidCoordination = false;
	}

	public boolean isValidSubgroupCoordination(PhaseCoordination phase) {
		return (phase != null) && !phase.transferFinished;
	}

	public void updateValidity(PhaseCoordination phase) {
		if (isValidSubgroupCoordination(phase)) {
			anyValidCoordination = true;
		}
	}
}
