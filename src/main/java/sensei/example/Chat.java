package sensei.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;

import sensei.middleware.gmns.GMNSMain;
import sensei.middleware.gmns.GroupMembershipBasicService;
import sensei.middleware.gms.GroupHandler;
import sensei.middleware.gms.GroupMemberImpl;
import sensei.middleware.gms.Message;
import sensei.middleware.gms.View;

/**
 * Example member: creates the group named on the command line, or joins it when the naming
 * service's registry already holds that name for a member still in the group, then casts each
 * line read from standard input and prints every view and message it is given.
 */
public class Chat extends GroupMemberImpl {

	static class Line extends Message {
		String text;

		Line(String text) {
			this.text = text;
		}
	}

	public Chat() throws Exception {
	}

	public void memberAccepted(int id, GroupHandler handler, View view) {
		System.out.println("accepted as member " + id);
	}

	public void changingView() {
	}

	public void installView(View view) {
		System.out.println("view " + view.viewId + ": members " + Arrays.toString(view.members)
			+ ", new " + Arrays.toString(view.newMembers) + ", expelled "
			+ Arrays.toString(view.expulsedMembers));
	}

	public void processCastMessage(int sender, Message message) {
		System.out.println(sender + ": " + ((Line) message).text);
	}

	public void processPTPMessage(int sender, Message message) {
		System.out.println(sender + " (to me): " + ((Line) message).text);
	}

	public void excludedFromGroup() {
		System.out.println("out of the group");
	}

	/**
	 * Arguments: the group's name, and the naming service's port (by default the standard one).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Registry.REGISTRY_PORT;
		Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
		GroupMembershipBasicService service =
			(GroupMembershipBasicService) registry.lookup(GMNSMain.SERVICE_NAME);
		Chat chat = new Chat();
		GroupHandler coordinator;
		try {
			coordinator = (GroupHandler) registry.lookup(args[0]);
			// a handler bound by a member that has left, or whose process has ended, is out of the group
			coordinator = coordinator.isValidGroup() ? coordinator : null;
		} catch (NotBoundException | RemoteException e) {
			coordinator = null;
		}
		GroupHandler handler;
		if (coordinator != null) {
			handler = service.joinGroup(coordinator, service.getFactoryCreator().create(chat));
		} else {
			handler = service.createGroup(service.getFactoryCreator().create(chat));
			registry.rebind(args[0], handler);
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			handler.castMessage(new Line(line));
		}
		handler.leaveGroup();
		System.exit(0);
	}
}
