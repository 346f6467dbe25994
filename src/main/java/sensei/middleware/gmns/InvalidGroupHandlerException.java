/*
 * Remote exception that joinGroup may declare for a rejected group handler, with an optional
 * message.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;

public final class InvalidGroupHandlerException extends RemoteException {

	public InvalidGroupHandlerException(){
	}

	public InvalidGroupHandlerException(String message){
		super(message);
	}
}
