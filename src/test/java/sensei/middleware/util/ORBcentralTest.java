/*
 * Hands ORBcentral a JacORB ORB set up on the loopback address and checks that getPOA gives the
 * root POA with its manager already active.
 */
package sensei.middleware.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAManagerPackage.State;

public class ORBcentralTest {

	@Test
	public void givesTheActiveRootPOA() {
		Properties properties = new Properties();
		properties.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		properties.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		properties.setProperty("OAIAddr", "127.0.0.1");
		ORBcentral.setORB(ORB.init(new String[0], properties));
		assertEquals(State.ACTIVE, ORBcentral.getPOA().the_POAManager().get_state());
		assertEquals("RootPOA", ORBcentral.getPOA().the_name());
	}
}
