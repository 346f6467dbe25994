package sensei.middleware.util;

import java.rmi.Remote;
import java.rmi.server.RemoteObject;

public class ObjectsHandling {
  /**
   * Two references are equivalent when they denote the same remote object, whether each is the
   * exported object itself or a stub of it.
   */
  static public boolean areEquivalent(Remote a, Remote b) {
    return a == b || (a != null && b != null && toStub(a).equals(toStub(b)));
  }

  static Remote toStub(Remote object) {
    try {
      return RemoteObject.toStub(object);
    }
    catch(Exception e) {
      return object;
    }
  }
}
