/*
 * Builds a GroupHandlerFactoryImpl for the given member and returns its remote reference, turning
 * any construction failure into a GroupHandlerFactoryException.
 */
package sensei.middleware.gmns;

import sensei.middleware.gms.GroupMember;

public class GroupHandlerFactoryCreatorImpl implements GroupHandlerFactoryCreator {

	@Override
	public GroupHandlerFactory create(GroupMember member)
			throws GroupHandlerFactoryException {
		GroupHandlerFactory result = null;
		final GroupHandlerFactoryImpl factory;
		try {
			factory = new GroupHandlerFactoryImpl(member);
			// Returns the object itself, since its constructor stored this and nothing has
			// deactivated it yet.
			result = factory.theGroupHandlerFactory();
		} catch (Exception e) {
			throw new GroupHandlerFactoryException(e.getMessage());
		}
		return(result);
	}

}
