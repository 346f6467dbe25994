package sensei.domains;

/**
 * A subgroup's member failed a call made on it; cause is what it threw.
 */
class SubgroupException extends Exception {
	int subgroup;

	public SubgroupException(int subgroup, Exception cause) {
		super("subgroup " + subgroup, cause);
		this.subgroup = subgroup;
	}
}
