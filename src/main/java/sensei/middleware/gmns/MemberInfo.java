package sensei.middleware.gmns;

import java.io.Serializable;

/**
 * Information on one member, as held in a SetMemberInfo.
 */
public class MemberInfo implements Serializable {
}
