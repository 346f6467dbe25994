/*
 * Remote exception that put on a MapStringSet may declare for a rejected set, with an optional
 * message.
 */
package sensei.middleware.gmns;

import java.rmi.RemoteException;

public final class InvalidSetMemberInfo extends RemoteException {

	public InvalidSetMemberInfo(){
	}

	public InvalidSetMemberInfo(String message){
		super(message);
	}
}
