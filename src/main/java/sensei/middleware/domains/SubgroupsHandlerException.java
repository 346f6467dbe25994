package sensei.middleware.domains;

/**
 * A subgroup could not be registered, created or removed.
 */
public class SubgroupsHandlerException extends Exception {
	public SubgroupsHandlerExceptionReason reason;

	public SubgroupsHandlerException(SubgroupsHandlerExceptionReason reason) {
		super(String.valueOf(reason));
		this.reason = reason;
	}
}
