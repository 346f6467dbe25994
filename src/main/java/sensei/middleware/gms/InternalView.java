package sensei.middleware.gms;

import java.io.Serializable;

/**
 * A view as the protocol sends it: the members' references and ids in ring order and the ids
 * of those that joined in it.
 */
public class InternalView implements Serializable
{
	public InternalViewId viewId;
	public SenseiGMSMember[] members;
	public int[] memberIds;
	public int[] newMembers;
}
