/*
 * Remote exception that the factory create methods throw on failure, holding an optional message.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;

public final class GroupHandlerFactoryException extends RemoteException {

	public GroupHandlerFactoryException(){
	}

	public GroupHandlerFactoryException(String message){
		super(message);
	}
}
