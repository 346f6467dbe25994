/*
 * Asks one member over a channel to recover the token for thisMember. It reports success only when
 * the member agrees and the channel is reliable, and any exception gives false.
 */
package sensei.gms;

import sensei.middleware.gms.SenseiGMSMember;

class RecoverTokenChannelRequester implements ChannelRequester {  
  int thisMember;

  public RecoverTokenChannelRequester(int thisMember) {
    this.thisMember = thisMember;
  }

  public boolean invokeMember(CommunicationChannel channel) {
    SenseiGMSMember link = channel.getLink();
    boolean result = false;
    
    try {
      result = link.recoverToken(thisMember) && channel.isReliable();
    }
    catch(Exception e) {
    }
    
    return result;
  }
}
