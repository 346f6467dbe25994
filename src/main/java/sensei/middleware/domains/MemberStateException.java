package sensei.middleware.domains;

/**
 * The member cannot do what was asked in its current state: it was excluded, or it has no state yet.
 */
public class MemberStateException extends Exception {
	public MemberStateExceptionReason reason;

	public MemberStateException(MemberStateExceptionReason reason) {
		super(String.valueOf(reason));
		this.reason = reason;
	}
}
