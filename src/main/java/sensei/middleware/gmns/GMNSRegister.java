package sensei.middleware.gmns;

public class GMNSRegister {
	
	
	/**
	 * Runs the service while the object is built; a failure reaches the caller, so no object is
	 * built for a service that did not start.
	 */
	public GMNSRegister(GMNSMain main, String[] args, boolean qos) {
		try {
			main.runGMNS(qos);
		} catch (Exception e) {
			throw new IllegalStateException("GMNS did not start", e);
		}
	}
}
