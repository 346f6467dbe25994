package sensei.middleware.domains;

/**
 * What a view change does to the messages a joiner holds while it gets its state. The domain
 * sends it to joiners in MessageP.
 */
public enum BehaviourOnViewChanges {
}
