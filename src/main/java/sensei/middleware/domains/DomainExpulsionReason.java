package sensei.middleware.domains;

/**
 * Why a member left the domain, as told to its DomainGroupUser.
 */
public enum DomainExpulsionReason {
	GroupLeft,
	GroupExcluded,
	SubgroupError,
	WrongStaticSubgroups,
	WrongDynamicSubgroups
}
