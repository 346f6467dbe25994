/*
 * Remote exception that createGroup and joinGroup may declare for a rejected handler factory, with
 * an optional message.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;

public final class InvalidGroupHandlerFactoryException extends RemoteException {

	public InvalidGroupHandlerFactoryException(){
	}

	public InvalidGroupHandlerFactoryException(String message){
		super(message);
	}
}
