/*
 * Reasons a SubgroupsHandlerException carries in its reason field.
 */
package sensei.middleware.domains;

public enum SubgroupsHandlerExceptionReason {
	DynamicBehaviourNotRegistered,
	InvalidDynamicSubgroupId,
	SubgroupIdAlreadyInUse
}
