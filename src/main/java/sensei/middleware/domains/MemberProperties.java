/*
 * Pairs a member id with that member's property array, as getAllProperties returns them.
 */
package sensei.middleware.domains;

import java.io.Serializable;

/**
 * The properties of one group member.
 */
public class MemberProperties implements Serializable {
	public int member;
	public Property[] props;

	/**
	 * Leaves member at 0 and props null.
	 */
	public MemberProperties() {
	}

	public MemberProperties(int member, Property[] props) {
		this.member = member;
		this.props = props;
	}
}
