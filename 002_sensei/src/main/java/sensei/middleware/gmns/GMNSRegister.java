package sensei.middleware.gmns;

public class GMNSRegister {
	
	
	/**
	 * Runs the service while the object is built; a failure is only printed, so the caller never
	 * sees it and gets an object anyway.
	 */
	public GMNSRegister(GMNSMain main, String[] args, boolean qos) {
		try {
			main.runGMNS(qos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
