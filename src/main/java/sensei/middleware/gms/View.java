package sensei.middleware.gms;

import java.io.Serializable;

/**
 * A view of the group as its members see it: the member ids in ring order, those that joined in
 * this view and those that were expelled from the previous one.
 */
public class View implements Serializable
{
	public int viewId;
	public int[] members;
	public int[] newMembers;
	public int[] expulsedMembers;

	public View(int viewId, int[] members, int[] newMembers, int[] expulsedMembers)
	{
		this.viewId = viewId;
		this.members = members;
		this.newMembers = newMembers;
		this.expulsedMembers = expulsedMembers;
	}
}
