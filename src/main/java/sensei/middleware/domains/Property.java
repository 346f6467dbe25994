/*
 * One name and value pair of strings; the no-argument constructor leaves both null.
 */
package sensei.middleware.domains;

import java.io.Serializable;

public class Property implements Serializable {
	public String nam;
	public String val;

	public Property() {
	}

	public Property(String nam, String val) {
		this.nam = nam;
		this.val = val;
	}
}
