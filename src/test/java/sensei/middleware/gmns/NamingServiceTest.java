/*
 * Checks the naming service's argument checks, each expected exception arriving as the cause of an
 * RMI ServerException. It also checks that a handler never placed in a group refuses every
 * operation, and that the boolean constructors decide whether a remote object is exported at once
 * or only on activate.
 */
package sensei.middleware.gmns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.ServerException;
import java.rmi.server.RemoteObject;

import org.junit.Test;

import sensei.gms.Recorder;
import sensei.middleware.gms.GroupHandler;

public class NamingServiceTest {

	/**
	 * The cause's class must equal expected exactly, not a subclass; an exception other than
	 * ServerException escapes and fails the test.
	 */
	static void assertRaises(Class<?> expected, Call call) throws Exception {
		try {
			call.run();
			fail("no " + expected.getSimpleName());
		} catch (ServerException e) {
			assertEquals(expected, e.getCause().getClass());
		}
	}

	interface Call {
		void run() throws Exception;
	}

	@Test
	public void serviceRefusesBadFactoriesAndCoordinators() throws Exception {
		GroupMembershipBasicService service = Recorder.service();
		GroupHandlerFactory factory = service.getFactoryCreator().create(new Recorder());
		// A handler made by the factory but never placed in a group, so it cannot act as a
		// coordinator.
		GroupHandler outside = factory.create();

		assertRaises(InvalidGroupHandlerFactoryException.class, () -> service.createGroup(null));
		assertRaises(InvalidGroupHandlerException.class, () -> service.joinGroup(null, factory));
		assertRaises(InvalidGroupHandlerException.class, () -> service.joinGroup(outside, factory));

		GroupHandlerFactoryImpl failing = new GroupHandlerFactoryImpl(new Recorder());
		// The stub is taken before deactivate, so the service gets a reference whose object no
		// longer answers.
		GroupHandlerFactory unreachable = (GroupHandlerFactory) RemoteObject.toStub(failing);
		failing.deactivate();
		assertRaises(GroupHandlerFactoryException.class, () -> service.createGroup(unreachable));

		GroupHandler member = service.createGroup(factory);
		assertRaises(InvalidGroupHandlerFactoryException.class, () -> service.joinGroup(member, null));
		assertNotNull(service.joinGroup(member, factory));
		member.leaveGroup();
	}

	@Test
	public void handlerOutsideAGroupRefusesEverything() throws Exception {
		GroupHandler outside = Recorder.service().getFactoryCreator().create(new Recorder()).create();
		assertFalse(outside.isValidGroup());
		assertEquals(-1, outside.getGroupMemberId());
		assertFalse(outside.castMessage(new Recorder.Text("x")));
		assertFalse(outside.sendMessage(0, new Recorder.Text("x")));
		assertFalse(outside.leaveGroup());
	}

	@Test
	public void booleanConstructorsSetTheRemoteObject() throws Exception {
		// true exports at construction; false leaves theGroupMember null until activate.
		assertNotNull(new Recorder(true).theGroupMember());
		Recorder inactive = new Recorder(false);
		assertEquals(null, inactive.theGroupMember());
		inactive.activate();
		assertTrue(inactive.theGroupMember() == inactive);

		// An observer whose callbacks do nothing, used only to check activate.
		MapStringSetObserverBaseImpl observer = new MapStringSetObserverBaseImpl(false) {
			public void clearDone(MapStringSetObservable map) {
			}

			public void putDone(MapStringSetObservable map, String key, SetMemberInfo set) {
			}

			public void removeDone(MapStringSetObservable map, String key, SetMemberInfo set) {
			}
		};
		observer.activate();
		assertTrue(observer.theMapStringSetObserver() == observer);
	}
}
