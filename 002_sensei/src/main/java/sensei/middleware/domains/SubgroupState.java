package sensei.middleware.domains;

import java.io.Serializable;

/**
 * One entry of the states that a MessageS carries to a joiner.
 */
public class SubgroupState implements Serializable {
}
