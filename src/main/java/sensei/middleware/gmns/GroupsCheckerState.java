package sensei.middleware.gmns;

import sensei.middleware.domains.State;

/**
 * Represents the state of a GroupsChecker.
 */
public class GroupsCheckerState implements State {

  /**
   * A field used to keep information.
   */
  public int checker;
}
