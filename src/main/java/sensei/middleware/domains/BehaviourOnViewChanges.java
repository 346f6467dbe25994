package sensei.middleware.domains;

/**
 * What a view change does to the messages a joiner holds while it gets its state. The domain
 * sends it to joiners in MessageP.
 */
public enum BehaviourOnViewChanges {
	/** The joiner drops what it holds and its transfer starts again with the new view. */
	DiscardHeldMessages,
	/** The joiner keeps what it holds and its transfer is interrupted, then continued. */
	KeepHeldMessages
}
