/*
 * Remote, checkpointable and observable map from string keys to SetMemberInfo sets. Every
 * operation may throw MemberStateException, and put may also reject its set with
 * InvalidSetMemberInfo.
 */
package sensei.middleware.gmns;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sensei.middleware.domains.ExtendedCheckpointable;
import sensei.middleware.domains.MemberStateException;

public interface MapStringSet extends ExtendedCheckpointable, 
										MapStringSetObservable, Remote  {
	 
	SetMemberInfo put(String mapKey, SetMemberInfo set) 
	  throws InvalidSetMemberInfo, MemberStateException, RemoteException;
	SetMemberInfo remove(String key) 
	  throws MemberStateException, RemoteException;
	SetMemberInfo get(String key) 
	  throws MemberStateException, RemoteException;
	String[] getKeys() 
	  throws MemberStateException, RemoteException;
	
}
