package sensei.domains;

import sensei.middleware.domains.Property;

/**
 * A member's own properties, and whether they changed since they were last read.
 */
class PropertiesAndChange {
	Property[] properties;
	boolean changed;

	public PropertiesAndChange(Property[] properties, boolean changed) {
		this.properties = properties;
		this.changed = changed;
	}
}
