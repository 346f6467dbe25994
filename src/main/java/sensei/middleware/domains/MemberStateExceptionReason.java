/*
 * The two reasons a MemberStateException carries, also used as its message.
 */
package sensei.middleware.domains;

public enum MemberStateExceptionReason {
	MemberExcluded,
	MemberWithoutState
}
