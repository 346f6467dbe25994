/*
 * A GroupMemberImpl for tests that turns each group callback into a string in events, with cast
 * deliveries also kept in casts as "sender:text". await and awaitCasts poll these lists through
 * until, which fails the test after 30 seconds. service starts one naming service for the whole
 * JVM on a free local port and looks it up through the RMI registry; create and join go through
 * it.
 */
package sensei.gms;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sensei.middleware.gmns.GMNSMain;
import sensei.middleware.gmns.GroupMembershipBasicService;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMemberImpl;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * A GroupMember that records what the group gives it, and the naming service the tests use.
 */
public class Recorder extends GroupMemberImpl {
	public static class Text extends Message {
		String text;

		public Text(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Cast deliveries only, in delivery order, so two members' lists can be compared directly.
	 */
	public final List<String> casts = Collections.synchronizedList(new ArrayList<>());
	public GroupHandler handler;

	public Recorder() throws Exception {
	}

	public Recorder(boolean active) throws Exception {
		super(active);
	}

	public void excludedFromGroup() {
		events.add("excluded");
	}

	public void installView(View v) {
		events.add("view " + v.viewId + " " + Arrays.toString(v.members) + " new "
			+ Arrays.toString(v.newMembers) + " out " + Arrays.toString(v.expulsedMembers));
	}

	public void changingView() {
	}

	public void memberAccepted(int id, GroupHandler handler, View v) {
		// The handler is known only once the group accepts this member, so a joiner's handler is
		// set here.
		this.handler = handler;
		events.add("accepted " + id);
	}

	public void processCastMessage(int sender, Message m) {
		casts.add(sender + ":" + m);
		events.add("cast " + sender + ":" + m);
	}

	public void processPTPMessage(int sender, Message m) {
		events.add("ptp " + sender + ":" + m);
	}

	public void await(String event) {
		until(() -> events.contains(event), event + " in " + events);
	}

	public List<String> awaitCasts(int count) {
		until(() -> casts.size() >= count, count + " casts in " + casts);
		// Returns a copy, so later deliveries do not change what the caller compares.
		return new ArrayList<>(casts);
	}

	public static void until(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 30000;
		boolean done;
		// done keeps the last result, so a condition that turns true at the deadline still passes;
		// an interrupt stops polling and asserts on that last result.
		while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("waited for " + what, done);
	}

	/**
	 * Shared by every test in the JVM; written only under the synchronized service method.
	 */
	static GroupMembershipBasicService service;

	/**
	 * The naming service, started once on a free port of this machine.
	 */
	public static synchronized GroupMembershipBasicService service() throws Exception {
		if (service == null) {
			int port;
			// Binding port 0 picks a free port, which is released at once for the naming service
			// to take.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Thread gmns = new Thread(() -> GMNSMain.main(new String[] {"" + port}));
			// A daemon thread, so the running naming service does not keep the JVM alive after the
			// tests.
			gmns.setDaemon(true);
			gmns.start();
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
			// Lookup fails until the service has registered itself, so errors are swallowed and
			// the lookup retried.
			until(() -> {
				try {
					service = (GroupMembershipBasicService) registry.lookup(GMNSMain.SERVICE_NAME);
				} catch (Exception e) {
				}
				return service != null;
			}, "the naming service");
		}
		return service;
	}

	public GroupHandler create() throws Exception {
		return service().createGroup(service().getFactoryCreator().create(this));
	}

	public GroupHandler join(GroupHandler coordinator) throws Exception {
		return service().joinGroup(coordinator, service().getFactoryCreator().create(this));
	}
}
