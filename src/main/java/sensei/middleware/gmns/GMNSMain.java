package sensei.middleware.gmns;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Starts the naming service: an RMI registry on this machine, where the group membership
 * service is bound under SERVICE_NAME.
 */
public class GMNSMain {

	public static final String SERVICE_NAME = "GroupMembershipBasicService";

	int port;
	Registry registry;
	GroupMembershipBasicService service;

	public GMNSMain(int port) {
		this.port = port;
	}

	/**
	 * Binds the basic service, whatever qos asks for, and keeps serving.
	 */
	public void runGMNS(boolean qos) throws Exception {
		registry = LocateRegistry.createRegistry(port);
		service = new GroupMembershipBasicServiceImpl();
		registry.rebind(SERVICE_NAME, service);
		System.out.println("GMNS serving on port " + port);
		synchronized (this) {
			wait();
		}
	}

	/**
	 * Arguments: the registry port, by default the standard one.
	 */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
		new GMNSRegister(new GMNSMain(port), args, false);
	}
}
