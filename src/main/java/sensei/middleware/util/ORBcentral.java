/*
 * Keeps one process-wide ORB and POA in static fields. setORB must run before the first getPOA
 * call made while no POA is set, because getPOA then resolves the root POA from that ORB,
 * activates its manager and caches it.
 */
package sensei.middleware.util;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class ORBcentral {
  static ORB orb = null;
  static POA poa = null;
  static public void setORB(ORB orb) {
    ORBcentral.orb = orb;
  }
  static public ORB getORB() {
    return orb;
  }
  static public void setPOA(POA poa) {
    ORBcentral.poa = poa;
  }
  static public POA getPOA() {
    if (poa == null) {
      try 
      {
        poa = POAHelper.narrow(
                ORBcentral.getORB().resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
      }
      catch(Exception e) 
      {
        // If resolving fails, poa stays null and null is returned, so a later call tries again.
        sensei.util.Error.unhandledException("Util", e);
      }
    }
    return poa;
  }
}
