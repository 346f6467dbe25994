package sensei.middleware.domains;

/**
 * Out parameter: a state transfer step leaves the phase it reached in value.
 */
public class PhaseCoordinationHolder {
	public PhaseCoordination value;
}
