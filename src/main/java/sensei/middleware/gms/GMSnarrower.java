package sensei.middleware.gms;

/**
 * Narrows references to the group membership types; null when the object is not one.
 */
public class GMSnarrower
{
	public static GroupMember toGroupMember(Object object)
	{
		return object instanceof GroupMember ? (GroupMember) object : null;
	}

	public static SenseiGMSMember toSenseiGMSMember(Object object)
	{
		return object instanceof SenseiGMSMember ? (SenseiGMSMember) object : null;
	}
}
